/*
 * Copies every byte written to it to a list of output streams, each registered under a key matched
 * with Type.objectEquals. All methods lock on the channel list, so writes reach channels in list
 * order and never interleave with channel changes. A channel whose write or flush throws has the
 * exception recorded under its key while the other channels still receive the data, so these
 * methods do not throw to the caller. Recorded errors stay until that key is re-added, removed or
 * closed, or until closeErrorChannels or close.
 */
package cat.io;

import cat.types.Type;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MultiChannelOutputStream extends OutputStream{
	/**
	 * Holds channel entries in the order they were added, or last re-added. This list is also the
	 * lock guarding both it and errs.
	 */
	private ArrayList outs;
	/**
	 * Maps a channel key to the last Throwable its stream raised.
	 */
	private Map errs;
	public MultiChannelOutputStream(){
		outs = new ArrayList();
		errs = new HashMap();
	}
	
	public void addChannel(OutputStream out){
		addChannel(out, out);
	}
	
	/**
	 * An existing channel with the same key is removed and its stream closed, unless it is the
	 * very stream being added. The new entry goes to the end of the list, and any error recorded
	 * for the key is cleared.
	 */
	public void addChannel(Object key, OutputStream out){
		synchronized(outs){
			Iterator it = outs.iterator();
			ChannelOutputStream cos;
			while(it.hasNext()){
				if(Type.objectEquals(key, (cos = (ChannelOutputStream)it.next()).key)){
					it.remove();
					OutputStream sos = cos.out;
					if(sos != out){
						try{
							sos.close();
						}catch(InterruptedIOException ex){
							Thread.currentThread().interrupt();
						}catch(IOException ex){
						}
					}
					break;
				}
			}
			outs.add(new ChannelOutputStream(key, out));
			errs.remove(key);
		}
	}
	
	public OutputStream getChannel(Object key){
		synchronized(outs){
			ChannelOutputStream cos;
			for(int i = 0; i < outs.size(); i++){
				cos = (ChannelOutputStream)outs.get(i);
				if(Type.objectEquals(key, cos.key)){
					return cos.out;
				}
			}
			return null;
		}
	}
	
	public boolean hasChannel(Object key){
		synchronized(outs){
			for(int i = 0; i < outs.size(); i++){
				if(Type.objectEquals(key, ((ChannelOutputStream)outs.get(i)).key)){
					return true;
				}
			}
			return false;
		}
	}
	
	
	public boolean hasChannels(){
		synchronized(outs){ return !outs.isEmpty(); }
	}
	
	/**
	 * Hands the stream back without closing it; the caller then owns it.
	 */
	public OutputStream removeChannel(Object key){
		synchronized(outs){
			errs.remove(key);
			Iterator it = outs.iterator();
			ChannelOutputStream cos;
			while(it.hasNext()){
				if(Type.objectEquals(key, (cos = (ChannelOutputStream)it.next()).key)){
					it.remove();
					return cos.out;
				}
			}
			return null;
		}
	}
	
	public void closeChannel(Object key){
		synchronized(outs){
			Iterator it = outs.iterator();
			ChannelOutputStream cos;
			while(it.hasNext()){
				if(Type.objectEquals(key, (cos = (ChannelOutputStream)it.next()).key)){
					it.remove();
					try{
						cos.out.close();
					}catch(InterruptedIOException ex){
						Thread.currentThread().interrupt();
						continue;
					}catch(IOException ex){
						continue;
					}
					break;
				}
			}
			errs.remove(key);
		}
	}
	
	/**
	 * Returns a fresh array, so later channel changes do not affect it.
	 */
	public OutputStream[] getChannels(){
		synchronized(outs){
			OutputStream[] outsss = new OutputStream[outs.size()];
			for(int i = 0; i < outs.size(); i++){
				outsss[i] = ((ChannelOutputStream)outs.get(i)).out;
			}
			return outsss;
		}
	}
	
	public Throwable getError(Object key){
		synchronized(outs){ return (Throwable)errs.get(key); }
	}
	
	public boolean hasError(Object key){
		synchronized(outs){ return errs.containsKey(key); }
	}
	
	public boolean hasErrors(){
		synchronized(outs){ return !errs.isEmpty(); }
	}
	
	/**
	 * An InterruptedIOException only restores the thread's interrupt flag and is not recorded. Any
	 * other Throwable, including runtime errors, is stored and replaces an earlier one for that
	 * key.
	 */
	@Override
	public void write(int b){
		synchronized(outs){
			ChannelOutputStream cos;
			for(int i = 0; i < outs.size(); i++){
				cos = (ChannelOutputStream)outs.get(i);
				try{
					cos.out.write(b);
				}catch(InterruptedIOException ex){
					Thread.currentThread().interrupt();
				}catch(Throwable ex){
					errs.put(cos.key, ex);
				}
			}
		}
	}
	
	@Override
	public void write(byte[] b, int off, int len){
		synchronized(outs){
			ChannelOutputStream cos;
			for(int i = 0; i < outs.size(); i++){
				cos = (ChannelOutputStream)outs.get(i);
				try{
					cos.out.write(b, off, len);
				}catch(InterruptedIOException ex){
					Thread.currentThread().interrupt();
				}catch(Throwable ex){
					errs.put(cos.key, ex);
				}
			}
		}
	}
	
	@Override
	public void flush(){
		synchronized(outs){
			ChannelOutputStream cos;
			for(int i = 0; i < outs.size(); i++){
				cos = (ChannelOutputStream)outs.get(i);
				try{
					cos.out.flush();
				}catch(InterruptedIOException ex){
					Thread.currentThread().interrupt();
				}catch(Throwable ex){
					errs.put(cos.key, ex);
				}
			}
		}
	}
	
	/**
	 * Close failures are ignored; every stream is tried, then both collections are emptied.
	 */
	@Override
	public void close(){
		synchronized(outs){
			ChannelOutputStream cos;
			for(int i = 0; i < outs.size(); i++){
				cos = (ChannelOutputStream)outs.get(i);
				try{
					cos.out.close();
				}catch(InterruptedIOException ex){
					Thread.currentThread().interrupt();
				}catch(IOException ex){
				}
			}
			outs.clear();
			errs.clear();
		}
	}
	
	/**
	 * For every key with a recorded error, removes the matching channel and closes its stream,
	 * then clears all recorded errors.
	 */
	public void closeErrorChannels(){
		synchronized(outs){
			if(!errs.isEmpty()){
				Object key;
				Iterator it;
				ChannelOutputStream cos;
				Iterator keyIt = errs.keySet().iterator();
				while(keyIt.hasNext()){
					key = keyIt.next();
					for(it = outs.iterator(); it.hasNext(); ){
						if(Type.objectEquals(key, (cos = (ChannelOutputStream)it.next()).key)){
							it.remove();
							try{
								cos.out.close();
								break;
							}catch(InterruptedIOException ex){
								Thread.currentThread().interrupt();
							}catch(IOException ex){
							}
						}
					}
				}
				errs.clear();
			}
		}
	}
	
	private class ChannelOutputStream{
		public final Object key;
		public final OutputStream out;
		
		ChannelOutputStream(Object key, OutputStream out){
			this.key = key;
			this.out = out;
		}
	}
}
