package mobile;

/**
 * Protects a socket file descriptor used by the dialer.
 */
public interface DialerProtector {
    /**
     * @return true if the descriptor was protected.
     */
    boolean protectFd(long fd);
}
