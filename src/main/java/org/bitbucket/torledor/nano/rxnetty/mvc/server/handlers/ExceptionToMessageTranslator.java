package org.bitbucket.torledor.nano.rxnetty.mvc.server.handlers;

/**
 * Translates exceptions to some REST-friendly message 
 */
public interface ExceptionToMessageTranslator<T> {
	/***
	 * This method should be overloaded to create any object that will be send as errir response
	 * @param t - {@link Throwable}
	 * @return
	 */
	public T response(Throwable t);
	/***
	 * This method will be called (by default from DefaultExceptionToMessageTranslator#response(Throwable))
	 * Should produce {@link String} to be printed 
	 * @param t
	 * @return
	 */
	public String message(Throwable t);

}
