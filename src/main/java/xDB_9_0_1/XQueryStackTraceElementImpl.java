/*
 * Holds one XQuery stack-trace position: module name, line, column, start offset and length taken
 * from a parser token, plus an optional function name, settings and variables. A null token gives
 * zero for all four position values. Only the private all-fields constructor sets variables, so
 * every public constructor leaves them null until withVariables builds a copy.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.XQueryStackTraceVariable;

import javax.xml.namespace.QName;

import org.antlr.runtime.CommonToken;

public class XQueryStackTraceElementImpl
	implements XQueryStackTraceElement
{
	private final OptionRegistry.Setting settings;
	private final int line;
	private final int column;
	private final int offset;
	private final int length;
	private final String fileName;
	private final QName functionName;
	private XQueryStackTraceVariable[] variables;

	public XQueryStackTraceElementImpl( String fileName ) {
		this( fileName, (CommonToken)null );
	}

	public XQueryStackTraceElementImpl( String fileName, XQueryAst ast ) {
		this( fileName, ast, null );
	}

	public XQueryStackTraceElementImpl( String fileName, XQueryAst ast, QName fnQname ) {
		// Takes the token and the settings from the syntax tree node, so the ast argument must not
		// be null.
		this( fileName, (CommonToken)ast.token, fnQname, ast.getSettings() );
	}

	public XQueryStackTraceElementImpl( String fileName, CommonToken token ) {
		this( fileName, token, null, null );
	}

	private XQueryStackTraceElementImpl( String fileName, CommonToken token, QName fnQname, OptionRegistry.Setting settings ) {
		this.fileName = fileName;
		if (token != null) {
			this.line = token.getLine();
			this.column = token.getCharPositionInLine();
			this.offset = token.getStartIndex();
			// The length is the stop index minus the start index: a token spanning indexes 10 to
			// 14 gets length 4.
			this.length = token.getStopIndex() - token.getStartIndex();
		} else {
			this.line = 0;
			this.column = 0;
			this.offset = 0;
			this.length = 0;
		}
		this.settings = settings;
		this.functionName = fnQname;
	}

	private XQueryStackTraceElementImpl(
		OptionRegistry.Setting settings, int line, int column, int offset, int length, String fileName, QName fnQName,
		XQueryStackTraceVariable[] variables) {
		this.settings = settings;
		this.line = line;
		this.column = column;
		this.offset = offset;
		this.length = length;
		this.fileName = fileName;
		this.functionName = fnQName;
		this.variables = variables;
	}

	public int getLineNumber()
	{
		return line;
	}

	public int getColumn()
	{
		return column;
	}

	public int getPosition()
	{
		return offset;
	}

	public int getLength()
	{
		return length;
	}

	public OptionRegistry.Setting getSettings()
	{
		return settings;
	}

	public String getModuleURI() {
		return fileName;
	}

	public QName getFunctionQName(){
		return functionName;
	}

	@Override
	public String toString() {
		// Formats as module:line:column: with a trailing colon, for example "m.xq:3:7:".
		return getModuleURI() + ":" + getLineNumber() + ":" + getColumn() + ":";
	}

	public XQueryStackTraceVariable[] getVariables() {
		return variables;
	}

	public XQueryStackTraceElementImpl withVariables(XQueryStackTraceVariable[] newVariables) {
		// Returns a new element with every other field copied and leaves this one unchanged.
		return new XQueryStackTraceElementImpl(
			settings, line, column, offset, length, fileName, functionName, newVariables
		);
	}
}
