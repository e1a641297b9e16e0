/*
 * Converts request text to objects and objects to response text, JSON through a fresh Jackson
 * ObjectMapper per call and XML through JAXB. JAXB contexts are cached per target class by
 * getJaxBContext, and each context binds the extra classes from getXmlClassesToBeBound plus the
 * target class, so setXmlClassesToBeBound must be called before a class is first converted for it
 * to take effect for that class. Parse failures are wrapped as IllegalArgumentException for JSON
 * and IllegalStateException for XML.
 */
package org.bitbucket.torledor.nano.rxnetty.mvc.server.handlers.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.bitbucket.torledor.nano.rxnetty.mvc.server.handlers.MessageConverter;

/***
 * 
 * {@link MessageConverter} implementation
 * 
 *
 */
public class DefaultMessageConverterImpl implements MessageConverter {
	/**
	 * Keyed by target class only; an entry keeps the class set that was bound when it was built.
	 */
	private final ConcurrentMap<Class<?>, JAXBContext> jaxbContexts = new ConcurrentHashMap<>(10);
	/**
	 * Null until set; the getter substitutes an empty array.
	 */
	private Class<?>[] xmlClassesToBeBound;
	
	/* (non-Javadoc)
	 * @see org.bitbucket.torledor.nano.rxnetty.mvc.server.handlers.MessageConverter#parseJsonContent(java.lang.String, java.lang.Class)
	 */
	@Override
	public <T> T parseJsonContent(String strRequestContent, Class<T> type) {
		Validate.notNull(type, "Type of POJO for JSON must not be null");
		// Validate throws IllegalArgumentException before parsing, so null, empty or
		// whitespace-only content never reaches the parser.
		Validate.isTrue(StringUtils.isNotBlank(strRequestContent), "Content to parse must not be null");
		try {
			return new ObjectMapper().readValue(strRequestContent, type);
		} catch (Exception ex) {
			throw new IllegalArgumentException("Failed to parse JSON Request", ex);
		}
	}
	
	/* (non-Javadoc)
	 * @see org.bitbucket.torledor.nano.rxnetty.mvc.server.handlers.MessageConverter#parseXmlContent(java.lang.String, java.lang.Class)
	 */
	@Override
	public <T>T parseXmlContent(String strRequestContent, Class<T> type) {
		Validate.notNull(type, "Type of POJO for XML must not be null");
		Validate.isTrue(StringUtils.isNotBlank(strRequestContent), "Content to parse must not be null");
		try {
			Unmarshaller unmarshaller = createUnmarshaller(type);
			// DTDs and external entities are not resolved
			XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
			xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(new StringReader(strRequestContent));
			return (T)unmarshaller.unmarshal(xmlStreamReader);
		} catch (Exception e) {
			// Any failure while unmarshalling, including malformed XML, becomes
			// IllegalStateException with the cause kept.
			throw new IllegalStateException("Failed to parse XML Request", e);
		}
	}
	
	/* (non-Javadoc)
	 * @see org.bitbucket.torledor.nano.rxnetty.mvc.server.handlers.MessageConverter#processJsonResponse(java.lang.Object)
	 */
	@Override
	public String processJsonResponse(Object object) {
		Validate.notNull(object, "Object to be processed as JSON must not be null");
		try {
			// A String argument comes out quoted, e.g. abc becomes "abc".
			return new ObjectMapper().writeValueAsString(object);
		} catch (Exception ex) {
			throw new IllegalArgumentException("Failed to  JSON Process!");
		}
	}
	
	/* (non-Javadoc)
	 * @see org.bitbucket.torledor.nano.rxnetty.mvc.server.handlers.MessageConverter#processXmlResponse(java.lang.Object)
	 */
	@Override
	public String processXmlResponse(Object object) {
		Validate.notNull(object, "Object to be processed as XML must not be null");
		StringWriter writer = new StringWriter();
		try {
			// The context is chosen by the runtime class, so a String payload uses a context built
			// for String.
			Marshaller marshaller = createMarshaller(object.getClass());
			marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
			// A String, such as the default error message, has no root element: it is written as <message>.
			marshaller.marshal(object instanceof String ? new JAXBElement<>(new QName("message"), String.class, (String) object) : object, writer);
			return writer.toString();
		} catch (Exception e) {
			throw new IllegalStateException("Failed to process XML Response", e);
		}finally {
			// Closing a StringWriter has no effect; anything thrown here is ignored so the
			// returned text or the earlier exception stands.
			try { writer.close(); } catch (Throwable e) {}
		}
	}
	
	private Marshaller createMarshaller(Class<?> clazz) {
		try {
			return getJaxBContext(clazz).createMarshaller();
		} catch (JAXBException ex) {
			throw new IllegalStateException("Could not create Marshaller for class [" + clazz + "]", ex);
		}
	}
	
	/***
	 * @return  classes to be bound for JAXB Marshaller 
	 */
	public Class<?>[] getXmlClassesToBeBound() {
		if(xmlClassesToBeBound == null){
			xmlClassesToBeBound = new Class[0];
		}
		return xmlClassesToBeBound;
	}
	
	/***
	 * @param xmlClassesToBeBound - additional types to be bound for JAXB Marshaller
	 */
	public void setXmlClassesToBeBound(Class<?>[] xmlClassesToBeBound) {
		// The array reference is stored as given; contexts already cached keep the classes they
		// were built with.
		this.xmlClassesToBeBound = xmlClassesToBeBound;
	}
	
	private final Unmarshaller createUnmarshaller(Class<?> clazz)
		    throws JAXBException {
		try {
			return getJaxBContext(clazz).createUnmarshaller();
		} catch (JAXBException ex) {
			throw new IllegalStateException(
					"Could not create Unmarshaller for class [" + clazz + "]", ex);
		}
	}
	
	
	/**
	 * Two threads missing the cache together may each build a context; putIfAbsent keeps the first
	 * one stored, while each caller returns the one it built.
	 */
	private JAXBContext getJaxBContext(Class<?> clazz) {
		JAXBContext jaxbContext = jaxbContexts.get(clazz);
		if (jaxbContext == null) {
			try {
				List<Class<?>> classes = new ArrayList<>();
				classes.addAll(Arrays.asList(getXmlClassesToBeBound()));
				// Example: with bound classes [A], a request for B builds a context for [A, B],
				// and a request for A builds one for [A] without a duplicate.
				if(!classes.contains(clazz)){
					classes.add(clazz);
				}
				
				jaxbContext = JAXBContext.newInstance(classes.toArray(new Class<?>[classes.size()]));
				jaxbContexts.putIfAbsent(clazz, jaxbContext);
			} catch (JAXBException ex) {
				throw new IllegalStateException("Failed to obtain JAXBContext for Class: "+clazz.getCanonicalName());
			}
		}
		return jaxbContext;
	}
	
	
}
