/*
 * Copies every character written to it to a list of writers, each registered under a key matched
 * with Type.objectEquals. Output streams can be added too and are wrapped in buffered writers.
 * Channel changes, writes, flush and close run under the Writer's lock, so writes reach channels
 * in list order. A channel that throws has the exception recorded under its key while the others
 * continue, so writes do not throw to the caller. Recorded errors stay until that key is re-added,
 * removed or closed, or until closeErrorChannels or close.
 */
package cat.io;

import cat.types.Type;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MultiChannelWriter extends Writer{
	/**
	 * Holds channel entries in the order they were added or last re-added.
	 */
	private ArrayList outs;
	/**
	 * Maps a channel key to the last Throwable its writer raised.
	 */
	private Map errs;
	public MultiChannelWriter(){
		outs = new ArrayList();
		errs = new HashMap();
	}
	
	public void addChannel(OutputStream out){
		addChannel(out, out);
	}
	
	public void addChannel(Object key, OutputStream out){
		// The stream is wrapped in a BufferedWriter that uses the platform charset, so its output
		// appears only after flush or close. A stream added again under itself keeps its wrapper,
		// which is then not closed.
		Writer old = key == out ? getChannel(key) : null;
		addChannel(key, old != null ? old : new BufferedWriter(new OutputStreamWriter(out)));
	}
	
	/**
	 * The writer serves as its own key.
	 */
	public void addChannel(Writer out){
		addChannel(out, out);
	}
	
	/**
	 * An existing channel with the same key is removed and its writer closed, unless it is the
	 * very writer being added. The new entry goes to the end, and any error recorded for the key
	 * is cleared.
	 */
	public void addChannel(Object key, Writer out){
		synchronized(lock){
			Iterator it = outs.iterator();
			ChannelWriter cot;
			while(it.hasNext()){
				if(Type.objectEquals(key, (cot = (ChannelWriter)it.next()).key)){
					it.remove();
					Writer sot = cot.out;
					if(sot != out){
						try{
							sot.close();
						}catch(InterruptedIOException ex){
							Thread.currentThread().interrupt();
						}catch(IOException ex){
						}
					}
					break;
				}
			}
			outs.add(new ChannelWriter(key, out));
			errs.remove(key);
		}
	}
	
	public Writer getChannel(Object key){
		synchronized(lock){
			ChannelWriter cot;
			for(int i = 0; i < outs.size(); i++){
				cot = (ChannelWriter)outs.get(i);
				if(Type.objectEquals(key, cot.key)){
					return cot.out;
				}
			}
			return null;
		}
	}
	
	public boolean hasChannel(Object key){
		synchronized(lock){
			for(int i = 0; i < outs.size(); i++){
				if(Type.objectEquals(key, ((ChannelWriter)outs.get(i)).key)){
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
	 * Hands the writer back without closing it; a stream added earlier comes back as its buffered
	 * wrapper.
	 */
	public Writer removeChannel(Object key){
		synchronized(lock){
			errs.remove(key);
			Iterator it = outs.iterator();
			ChannelWriter cot;
			while(it.hasNext()){
				if(Type.objectEquals(key, (cot = (ChannelWriter)it.next()).key)){
					it.remove();
					return cot.out;
				}
			}
			return null;
		}
	}
	
	public void closeChannel(Object key){
		synchronized(lock){
			Iterator it = outs.iterator();
			ChannelWriter cot;
			while(it.hasNext()){
				if(Type.objectEquals(key, (cot = (ChannelWriter)it.next()).key)){
					it.remove();
					try{
						cot.out.close();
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
	public Writer[] getChannels(){
		synchronized(lock){
			Writer[] ots = new Writer[outs.size()];
			for(int i = 0; i < outs.size(); i++){
				ots[i] = ((ChannelWriter)outs.get(i)).out;
			}
			return ots;
		}
	}
	
	public Throwable getError(Object key){
		synchronized(lock){ return (Throwable)errs.get(key); }
	}
	
	public boolean hasError(Object key){
		synchronized(lock){ return errs.containsKey(key); }
	}
	
	public boolean hasErrors(){
		synchronized(outs){ return !errs.isEmpty(); }
	}
	
	/**
	 * An InterruptedIOException only restores the thread's interrupt flag and is not recorded. Any
	 * other Throwable is stored and replaces an earlier one for that key.
	 */
	@Override
	public void write(int c){
		synchronized(lock){
			ChannelWriter cot;
			for(int i = 0; i < outs.size(); i++){
				cot = (ChannelWriter)outs.get(i);
				try{
					cot.out.write(c);
				}catch(InterruptedIOException ex){
					Thread.currentThread().interrupt();
				}catch(Throwable ex){
					errs.put(cot.key, ex);
				}
			}
		}
	}
	
	@Override
	public void write(char[] cbuf, int off, int len){
		synchronized(lock){
			ChannelWriter cot;
			for(int i = 0; i < outs.size(); i++){
				cot = (ChannelWriter)outs.get(i);
				try{
					cot.out.write(cbuf, off, len);
				}catch(InterruptedIOException ex){
					Thread.currentThread().interrupt();
				}catch(Throwable ex){
					errs.put(cot.key, ex);
				}
			}
		}
	}
	
	/**
	 * Delegates to the range form so each channel gets the whole array in one call.
	 */
	@Override
	public void write(char[] cbuf){
		write(cbuf, 0, cbuf.length);
	}
	
	@Override
	public void write(String str, int off, int len){
		synchronized(lock){
			ChannelWriter cot;
			for(int i = 0; i < outs.size(); i++){
				cot = (ChannelWriter)outs.get(i);
				try{
					cot.out.write(str, off, len);
				}catch(InterruptedIOException ex){
					Thread.currentThread().interrupt();
				}catch(Throwable ex){
					errs.put(cot.key, ex);
				}
			}
		}
	}
	
	/**
	 * Delegates to the range form so each channel gets the whole string in one call.
	 */
	@Override
	public void write(String str){
		write(str, 0, str.length());
	}
	
	/**
	 * Wrapped streams receive their buffered characters only here or on close.
	 */
	@Override
	public void flush(){
		synchronized(lock){
			ChannelWriter cot;
			for(int i = 0; i < outs.size(); i++){
				cot = (ChannelWriter)outs.get(i);
				try{
					cot.out.flush();
				}catch(InterruptedIOException ex){
					Thread.currentThread().interrupt();
				}catch(Throwable ex){
					errs.put(cot.key, ex);
				}
			}
		}
	}
	
	/**
	 * Close failures are ignored; every writer is tried, then both collections are emptied.
	 */
	@Override
	public void close(){
		synchronized(lock){
			ChannelWriter cot;
			for(int i = 0; i < outs.size(); i++){
				cot = (ChannelWriter)outs.get(i);
				try{
					cot.out.close();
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
	 * For every key with a recorded error, removes the matching channel and closes its writer,
	 * then clears all recorded errors.
	 */
	public void closeErrorChannels(){
		synchronized(lock){
			if(!errs.isEmpty()){
				Object key;
				Iterator it;
				ChannelWriter cot;
				Iterator keyIt = errs.keySet().iterator();
				while(keyIt.hasNext()){
					key = keyIt.next();
					for(it = outs.iterator(); it.hasNext(); ){
						if(Type.objectEquals(key, (cot = (ChannelWriter)it.next()).key)){
							it.remove();
							try{
								cot.out.close();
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
	
	private class ChannelWriter{
		public final Object key;
		public final Writer out;
		
		ChannelWriter(Object key, Writer out){
			this.key = key;
			this.out = out;
		}
	}
}
