/*
 * Checked exception carrying a message and, optionally, the underlying Throwable that caused it.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow;

public class XmlDeserializationException extends Exception {
		private static final long serialVersionUID = 1;

		public XmlDeserializationException(final String message) {
			super(message);
		}

		public XmlDeserializationException(final String message,
				final Throwable cause) {
			super(message, cause);
		}
}
