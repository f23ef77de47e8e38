package cat.net.msg;

/**
 * Shared by MsgService and MsgClient; the protocol's command codes are written as literals there.
 */
public interface MsgConstants {
}
