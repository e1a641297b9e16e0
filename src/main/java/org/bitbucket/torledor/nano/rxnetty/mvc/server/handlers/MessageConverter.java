package org.bitbucket.torledor.nano.rxnetty.mvc.server.handlers;

/**
 * Converts request and response bodies to and from POJOs for the two ContentType formats. Callers
 * choose the method by the request's content or accept type.
 */
public interface MessageConverter {
	/***
	 * Parse JSON content to POJO
	 * @param content - {@link String}
	 * @param type - {@link Class} to be used
	 * @return
	 */
	<T>T parseJsonContent(String content, Class<T> type);
	/***
	 * Parse XML content to POJO
	 * @param content - {@link String}
	 * @param type - {@link Class} to be used
	 * @return
	 */
	<T>T parseXmlContent(String content, Class<T> type);
	/***
	 * Process JSON response
	 * @param object - object (POJO) to be processed
	 * @return
	 */
	String processJsonResponse(Object object);
	/***
	 * Process XML response
	 * @param object - object (POJO) to be processed
	 * @return
	 */
	String processXmlResponse(Object object);
}
