package org.bitbucket.torledor.nano.rxnetty.mvc.server.interceptors;

import io.netty.buffer.ByteBuf;
import io.reactivex.netty.protocol.http.server.HttpServerInterceptorChain;
import io.reactivex.netty.protocol.http.server.RequestHandler;

import org.apache.commons.lang.Validate;
import org.springframework.core.Ordered;

/**
 * Wrapper class intended to wrap an HttpServer Interceptor and order it
 * 
 *
 */
public class OrderedInterceptorWrapper implements Ordered, Comparable<OrderedInterceptorWrapper>,
									HttpServerInterceptorChain.Interceptor<ByteBuf, ByteBuf> {

	
	private final HttpServerInterceptorChain.Interceptor<ByteBuf, ByteBuf> delegate;
	
	/**
	 * Defaults to Ordered.LOWEST_PRECEDENCE (Integer.MAX_VALUE) when no order is given, so
	 * wrappers built without one sort after any with an explicit order.
	 */
	private int order;
	
	
	public OrderedInterceptorWrapper(HttpServerInterceptorChain.Interceptor<ByteBuf, ByteBuf> delegate) {
		this(delegate, Ordered.LOWEST_PRECEDENCE);
	}
	
	
	public OrderedInterceptorWrapper(HttpServerInterceptorChain.Interceptor<ByteBuf, ByteBuf> delegate, int order) {
		super();		
		// A null delegate fails here with IllegalArgumentException rather than later inside
		// intercept.
		Validate.notNull(delegate, "Delegate Interceptor must not be null");
		
		this.delegate = delegate;
		this.order = order;
	}
	

	public HttpServerInterceptorChain.Interceptor<ByteBuf, ByteBuf> getDelegate() {
		return this.delegate;
	}
		
	/* (non-Javadoc)
	 * @see org.springframework.core.Ordered#getOrder()
	 */
	@Override
	public int getOrder() {		
		return this.order;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(OrderedInterceptorWrapper o) {		
		// A lower order value sorts first, following Spring's Ordered convention; equal orders
		// compare as equal.
		return Integer.compare(this.getOrder(), o.getOrder());
	}
	
	/* (non-Javadoc)
	 * 
	 * Needed interface method hook to bubbleup the execution.
	 * 
	 * @see io.reactivex.netty.protocol.http.server.HttpServerInterceptorChain.Interceptor#intercept
	 */
	@Override
	public RequestHandler<ByteBuf, ByteBuf> intercept(RequestHandler<ByteBuf, ByteBuf> handler) {		
		// The order only affects sorting; interception itself is handed straight to the delegate.
		return this.getDelegate().intercept(handler);
	}
}
