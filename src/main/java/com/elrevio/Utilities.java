package com.elrevio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;

/**
 * This class provides simple utility functions to help manage responses from http responses
 */
public class Utilities {

	/**
	 * Extracts a string from a response using its entity
	 * @param entity
	 * @return entity string
	 */
	public synchronized static String extractStringFromEntity(HttpEntity entity) {

		InputStream instream;
		// Stays null on every failure path, so callers get null instead of partial text.
		String result = null;

		try {

			// Any exception from getContent yields null before a reader is built.
			instream = entity.getContent();

		} catch (IllegalStateException e) {
			return result;
		} catch (IOException e) {
			return result;
		} catch (Exception e) {
			return result;
		}

		BufferedReader reader = new BufferedReader(new InputStreamReader(
				instream));
		StringBuilder result1 = new StringBuilder();
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				// Every line read gets a "\n", so "a\r\nb" becomes "a\nb\n".
				result1.append(line + "\n");
			}
		} catch (IOException e) {
			return result;
		}

		catch (Exception e) {
			return result;
		}

		finally {
			try {
				instream.close();
			} catch (IOException e) {
				return result;
			}
		}

		result = result1.toString();

		return result;
	}
}
