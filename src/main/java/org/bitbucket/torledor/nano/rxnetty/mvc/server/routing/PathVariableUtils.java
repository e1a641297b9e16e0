package org.bitbucket.torledor.nano.rxnetty.mvc.server.routing;

import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Suites of utilities to be used to identify path variables and extract path variables.
 * 
 *
 */
public final class PathVariableUtils {

	public static final String PATH_VARIABLE_START_TOKEN = "{";
	public static final String PATH_VARIABLE_END_TOKEN =  "}";

	/**
	 * 
	 * Utility method that identifies if a specific path token for a routing path is a PathVariable,
	 * for example: '{aVariable}' vs 'notAVariable'
	 * 
	 * @param inPathToken
	 * @return
	 */
	public static boolean isPathVariable(String inPathToken) {
		return isPathVariableInternalBasicChecking(inPathToken, true);
	}
	
	
	/**
	 * Defensive method ->
	 * 
	 * 	1. Validate path actually has a variable (in this case, no futher validation to check existance is needed)
	 * 
	 * and 
	 * 
	 *  2. Extract variable name, so we need to Validate
	 *  	-> not null
	 *  	-> not empty
	 * 
	 * @param inPathToken
	 * @return
	 */
	public static String findPathVariableName(String inPathToken) {
		
		// Tokens without surrounding braces fail here; a blank name like "{ }" passes and fails in
		// the orElseThrow below.
		Validate.isTrue(isPathVariableInternalBasicChecking(inPathToken, false));
		
		return findPathVariableNameInternal(inPathToken)
				.orElseThrow(() -> new IllegalArgumentException("Bad path variable value"));
	}

	
	/**
	 * Basic checking to determine presence of a potential path variable value or a
	 * definitive PathVariable<br/>
	 * -------------------------------------------
	 * - Is not null, nor empty, nor blank<br/>
	 * - Begins with "{"<br/>
	 * - Ends with "}"<br/>
	 * - Optional: Has variable name.<br/>
	 * -------------------------------------------<br/>
	 *
	 * @param pathToken
	 * 
	 * @return
	 */
	private static boolean isPathVariableInternalBasicChecking(String pathToken,
			boolean checkForValidVariableName) {
		
		// The length check rejects "{}" and shorter tokens before the brace checks run; blank
		// tokens are rejected as well.
		return  (StringUtils.length(pathToken) > 2) 						
				&& StringUtils.isNotBlank(pathToken)	
				&& pathToken.startsWith(PATH_VARIABLE_START_TOKEN)
				&& pathToken.endsWith(PATH_VARIABLE_END_TOKEN) 
				&&
				(!checkForValidVariableName || findPathVariableNameInternal(pathToken).isPresent());
	}
	

	
	
	/**
	 * Safe method that retrieves a non-empty path variable name from a 
	 * path token representation, for example: 'anElementPath' from '{anElementPath}'
	 * 
	 * @param inPathToken
	 * @return
	 */
	private static Optional<String> findPathVariableNameInternal(String inPathToken) {
				
		
		try {
			// Strips the first and last characters, so "{id}" gives "id"; inner whitespace is
			// kept, so "{ id }" gives " id ".
			final String s = inPathToken.substring(1, inPathToken.length()-1);
			
			Validate.isTrue(StringUtils.isNotBlank(s));
			
			return Optional.of(s);
		
		} catch(Throwable t) {
			// Any failure, including a blank name rejected by Validate, ends up as an empty
			// Optional.
			return Optional.empty();
		}

	}
	
	/**
	 * Converts an incoming path representing a URI within parts of a URI token 
	 * 
	 * @param inPath
	 * @return
	 */
	public static String[] getUriTokenParts(String inPath) {
		
		Validate.isTrue(StringUtils.isNotBlank(inPath), "URI Token Path can not be extracted for blank URI path");
		
		// For example "/users/{id}/" gives ["users", "{id}"]; an all-slash path such as "//"
		// becomes "" and splits into one empty token.
		return removeSlashAtBothEnds(inPath).split("/");
	}
	
	
	/**
	 * Remove all slashes at both ends of a given path.
	 * 
	 * For example "/path/here/" will just return "path/here"
	 * 
	 * @param path
	 * @return
	 */
    public static String removeSlashAtBothEnds(String path) {
        if(path.isEmpty()) {
            return path;
        }

        int beginIndex = 0;
        int endIndex;

        // Only '/' is stripped; surrounding whitespace stays in place.
        while(beginIndex < path.length() && path.charAt(beginIndex) == '/') {
            beginIndex++;
        }

        if(beginIndex == path.length()) {
            return "";
        } else {
            endIndex = path.length() - 1;
        }

        while(endIndex > beginIndex && path.charAt(endIndex) == '/') {
            endIndex--;
        }

        return path.substring(beginIndex, endIndex + 1);
    }
}
