package org.bitbucket.torledor.nano.rxnetty.mvc.server;

import io.netty.handler.logging.LogLevel;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Every field is bound from properties under this prefix, for example
 * nano-rxnetty-mvc-server.port.
 */
@ConfigurationProperties(prefix = "nano-rxnetty-mvc-server")
public class ServerProperties {

    /**
     * These defaults match the field initialisers below and are also used as fallbacks for
     * non-positive values.
     */
    public static final int DEFAULT_SERVER_EVENT_LOOP_GROUP_THREADS = 10;

    public static final int DEFAULT_SERVER_BACKLOG = 10;

    public static final int DEFAULT_CLIENT_EVENT_LOOP_GROUP_THREADS = 20;

    /**
     * Used both for binding and in the startup and shutdown log messages.
     */
    private int port = 8888;

    private boolean wireLoggingEnabled = false;

    /**
     * Only used when wireLoggingEnabled is true.
     */
    private LogLevel logLevel = LogLevel.ERROR;

    private boolean tcpNoDelay = true;

    /**
     * Applied only to accepted client channels, not to the listening socket.
     */
    private boolean keepAlive = true;

    private int serverThreads = DEFAULT_SERVER_EVENT_LOOP_GROUP_THREADS;

    private int clientThreads = DEFAULT_CLIENT_EVENT_LOOP_GROUP_THREADS;

    private int serverBackLog = DEFAULT_SERVER_BACKLOG;

    /**
     * When false, dispose() returns as soon as shutdown has been issued, without waiting for
     * termination.
     */
    private boolean awaitShutdown = false;

    private boolean exposeClientEventLoopGroupAsSchedulerBean = true;

    /**
     * @return port to run server on
     */
    public int getPort() {
        return port;
    }

    /**
     * @param port the port to run server on
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * @return true when wire logging is enabled
     */
    public boolean isWireLoggingEnabled() {
        return wireLoggingEnabled;
    }

    /**
     * @param wireLoggingEnabled set wire logging to enabled/disabled
     */
    public void setWireLoggingEnabled(boolean wireLoggingEnabled) {
        this.wireLoggingEnabled = wireLoggingEnabled;
    }

    /**
     * @return the log level in configuration should 
     * wire logging be enabled
     */
    public LogLevel getLogLevel() {
        return logLevel;
    }

    /**
     * @param logLevel the wire log level to use should wire logging 
     * be enabled
     */
    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * @return the tcpNoDelay should this be set
     */
    public boolean isTcpNoDelay() {
        return tcpNoDelay;
    }

    /**
     * @param tcpNoDelay the tcpNoDelay should this be set
     */
    public void setTcpNoDelay(boolean tcpNoDelay) {
        this.tcpNoDelay = tcpNoDelay;
    }

    /**
     * @return the count of parent netty event loop threads for server
     */
    public int getServerThreads() {
        // A value of zero or below is replaced and written back. For example, after
        // setServerThreads(-1) this returns 10, and the field stays 10.
        if (serverThreads <= 0) {
            serverThreads = DEFAULT_SERVER_EVENT_LOOP_GROUP_THREADS;
        }
        return serverThreads;
    }

    /**
     * @param serverThreads the count of parent netty event loop threads for server
     */
    public void setServerThreads(int serverThreads) {
        this.serverThreads = serverThreads;
    }

    /**
     * @return the count of child netty event loop threads for server
     */
    public int getClientThreads() {
        // The same fallback applies here: 0 or a negative value becomes 20 and is stored.
        if (clientThreads <= 0) {
            clientThreads = DEFAULT_CLIENT_EVENT_LOOP_GROUP_THREADS;
        }
        return clientThreads;
    }

    /**
     * @param clientThreads the count of child netty event loop threads for server
     */
    public void setClientThreads(int clientThreads) {
        this.clientThreads = clientThreads;
    }

    /**
     * @return the keepAlive
     */
    public boolean isKeepAlive() {
        return keepAlive;
    }

    /**
     * @param keepAlive the keepAlive
     */
    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    /**
     * @return the number of sockets in back log waiting
     */
    public int getServerBackLog() {
        // Used as SO_BACKLOG. A value of 0 or below becomes 10 before it reaches the channel
        // option.
        if (serverBackLog <= 0) {
            serverBackLog = DEFAULT_SERVER_BACKLOG;
        }
        return serverBackLog;
    }

    /**
     * @param serverBackLog the number of sockets in back log waiting
     */
    public void setServerBackLog(int serverBackLog) {
        this.serverBackLog = serverBackLog;
    }

    /**
     * @return flag which determines if server shutdown will be waited for
     */
    public boolean isAwaitShutdown() {
        return awaitShutdown;
    }

    /**
     * @param awaitShutdown the flag which determines if server shutdown will be waited for
     */
    public void setAwaitShutdown(boolean awaitShutdown) {
        this.awaitShutdown = awaitShutdown;
    }

    /**
     * @return flag which determines if server's client EventLoopGroup is exposed
     * as rx Scheduler bean which can be used for further rx async operations.
     * 
     * <br>{@link ClientEventLoopGroupScheduler} can be used to 
     * wrap the EventLoopGroup.
     */
    public boolean isExposeClientEventLoopGroupAsSchedulerBean() {
        // This flag only reports the setting; this class does not create the Scheduler bean
        // itself.
        return exposeClientEventLoopGroupAsSchedulerBean;
    }

    /**
     * @param exposeClientEventLoopGroupAsSchedulerBean the flag which determines if server's client
     * EventLoopGroup is exposed as rx Scheduler bean which can be used for further rx async operations.
     * 
     * <br>{@link ClientEventLoopGroupScheduler} can be used to 
     * wrap the EventLoopGroup.
     */
    public void setExposeClientEventLoopGroupAsSchedulerBean(boolean exposeClientEventLoopGroupAsSchedulerBean) {
        this.exposeClientEventLoopGroupAsSchedulerBean = exposeClientEventLoopGroupAsSchedulerBean;
    }

}
