/*
 * Turns a thrown exception into an HTTP error response: handle picks the status from the exception
 * type, then getResponseAsString asks the translator for a payload and the converter for its JSON
 * or XML text, and that text is written as UTF-8 bytes. The translator may be supplied, or it is
 * created lazily as DefaultExceptionToMessageTranslator on first use.
 */
package org.bitbucket.torledor.nano.rxnetty.mvc.server.handlers.impl;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.reactivex.netty.protocol.http.server.HttpServerRequest;
import io.reactivex.netty.protocol.http.server.HttpServerResponse;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.handlers.ExceptionResponseHandler;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.handlers.ExceptionToMessageTranslator;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.handlers.MessageConverter;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.model.WebRequest;

import rx.Observable;

/**
 * A default implementationto sending error messages.
 */
public class DefaultExceptionResponseHandlerImpl implements ExceptionResponseHandler {
	/**
	 * {@link ExceptionToMessageTranslator} to be used for translating exceptions instances to {@link String}
	 */
	private ExceptionToMessageTranslator<Object> translator;
	private final MessageConverter converter;

	/**
	 * With no translator given, getTranslator creates the default one on its first call.
	 */
	public DefaultExceptionResponseHandlerImpl(MessageConverter converter) {
		this(null, converter);
	}

	public DefaultExceptionResponseHandlerImpl(ExceptionToMessageTranslator<Object> translator,
			MessageConverter converter) {
		Validate.notNull(converter, "MessageConverter must not be null");
		this.translator = translator;
		this.converter = converter;
	}

	@Override
	public Observable<Void> handle(final Throwable t, final HttpServerRequest<ByteBuf> request,
			final HttpServerResponse<ByteBuf> response) {
		try {
			// isAssignableFrom also matches subclasses, so NumberFormatException gives 400;
			// DefaultMessageConverterImpl reports JSON parse failures as IllegalArgumentException,
			// hence 400, and XML parse failures as IllegalStateException, hence 500.
			if (IllegalArgumentException.class.isAssignableFrom(t.getClass())) {
				response.setStatus(HttpResponseStatus.BAD_REQUEST);
			} else if(IllegalStateException.class.isAssignableFrom(t.getClass())){
				response.setStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR);
			}else{
				response.setStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR);
			}
			// The body text is encoded as UTF-8, as route answers are.
			return response.writeBytes(
					getResponseAsString(request, t)
						.map(value->value.getBytes(StandardCharsets.UTF_8)));
		} catch (Throwable th) {
			// Catches exceptions thrown while the status is set or the write is built; errors
			// raised later, when the body Observable is subscribed, do not reach this block.
			response.setStatus(HttpResponseStatus.BAD_REQUEST);
			return response.dispose();
		}
	}

	/**
	 * Getter of {@link ExceptionToMessageTranslator} object
	 * if not set before - create default translator object
	 * @return
	 */
	public ExceptionToMessageTranslator<Object> getTranslator() {
		// The recheck under the lock keeps a caller that waited on the lock from replacing a
		// translator another caller has just created.
		if (translator == null) {
			synchronized (this) {
				if (translator == null) {
					translator = new DefaultExceptionToMessageTranslator();
				}
			}
		}
		return translator;
	}

	/**
	 * The translator's payload goes through the converter for the chosen type; the default
	 * translator yields a String, so JSON output is a quoted JSON string and XML output is a
	 * message element.
	 */
	private Observable<String> getResponseAsString(HttpServerRequest<ByteBuf> request, final Throwable t) {
		// The same rule as for route answers: the Accept type, JSON when absent or unknown.
		return Observable.just(new WebRequest<>(request).getResponseAcceptType())
				.map(type->{
					String result = null;
					switch (type) {
					case JSON:
						result = converter.processJsonResponse(getTranslator().response(t));
						break;
					case XML:
						result = converter.processXmlResponse(getTranslator().response(t));
						break;
					default:
						break;
					}
					return result;
				});
	}

	/**
	 * Static default implementation of {@link ExceptionToMessageTranslator}:
	 *    Exception name + Exception message
	 * @see MessageFormat
	 */
	public static class DefaultExceptionToMessageTranslator implements ExceptionToMessageTranslator<Object> {
		@Override
		public Object response(Throwable t) {
			return this.message(t);
		}

		@Override
		public String message(Throwable t) {
			// Example: new IllegalStateException() has a null message, so the text is "Error:
			// java.lang.IllegalStateException, Message: IllegalStateException".
			String className = t.getClass().getCanonicalName();
			String message = StringUtils.isNotBlank(t.getMessage()) ? t.getMessage() : t.getClass().getSimpleName();
			return MessageFormat.format("Error: {0}, Message: {1}", className, message);
		}
	}
}
