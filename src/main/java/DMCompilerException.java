/**
 * Exception thrown by the DMSerialCommLib actions
 * when the DM Board cannot be reached or a request is not valid
 */
public class DMCompilerException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	private String exceptionType = "";
	
	/**
	 * Create an exception with the given type
	 * @param exceptionType text that tells what went wrong
	 */
	public DMCompilerException(String exceptionType) {
		super(exceptionType);
		this.exceptionType = exceptionType;
	}
	
	/**
	 * Create an exception with the given type, caused by a serial port error
	 * @param exceptionType text that tells what went wrong
	 * @param cause the serial port error behind it
	 */
	public DMCompilerException(String exceptionType, Throwable cause) {
		super(exceptionType, cause);
		this.exceptionType = exceptionType;
	}
	
	/**
	 * Get the type of this exception
	 * @return the text the exception was made with
	 */
	public String getExceptionType() {
		return exceptionType;
	}
}
