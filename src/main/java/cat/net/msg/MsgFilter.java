package cat.net.msg;

/**
 * Sees each message a MsgService passes on; handed in through MsgService.addFilter.
 */
public interface MsgFilter {
	/** true: the message is consumed and not sent on. */
	boolean filterMsg(MsgService service, Msg msg) throws Exception;
}
