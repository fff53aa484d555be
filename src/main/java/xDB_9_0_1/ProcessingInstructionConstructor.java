package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryException;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

public class ProcessingInstructionConstructor extends BinaryExpression {
	/** The target; computed from the left operand when not given as a constant */
	private QName targetName;

	/** The content; computed from the right operand when not given as a constant */
	private String content;

	/** The namespace scope in which this constructor occurs */
	private NamespaceBindings.Scope namespaceScope;

	/** Creates a new ProcessingInstructionConstructor with a QName target
     *
	 * @param info Code location
	 * @param t The target
	 * @param c The content
	 */
	public ProcessingInstructionConstructor(XQueryStackTraceElementImpl info, QName t,
                                            String c) {
		// This form has no operands; both target and content are constants.
		super(info,null,null);
		targetName = t;
		content = c;
	}

	/** Creates a new ProcessingInstructionConstructor with an expression for the target and
	 *  a constant QName
     *
	 * @param info Code location
	 *
	 * @param scope The namespace scope in which this expression occurs
	 *
	 * @param e1 The left hand side
	 *
	 * @param e2 The right hand side
	 *
	 * @param targetQName The target
	 */
	public ProcessingInstructionConstructor(XQueryStackTraceElementImpl info,
                                            NamespaceBindings.Scope scope,
                                            AbstractFunction e1, AbstractFunction e2,
                                            QName targetQName) {
		// A null targetQName means the target comes from e1 at evaluation time.
		super(info,e1,e2);
		targetName = targetQName;
		namespaceScope = scope;
	}



	/** Evaluates this expression in the given context
	 */
	@Override
	public ResultSequence evaluate(XQueryContext context, boolean ordered) {
		// Each evaluation gets its own result object.
		return new PIConstructorResult(context);
	}

	/** Returns the signature of this function
	 * @return The signature of this function
	 */
	@Override
	public SequenceType getSignature() {
		return SequenceType.ofNodeType(Node.PROCESSING_INSTRUCTION_NODE, (short) 0);
	}


	/** Internal class used for keeping track of the current state in a ProcessingInstructionConstructor expression.
	 *  Each time evaluate() is called on the ProcessingInstructionConstructor, a new instance of PIConstructorResult will be constructed and used
	 *
	 * @see xDB_9_0_1.ProcessingInstructionConstructor#evaluate(XQueryContext,boolean)
	 */
	private class PIConstructorResult extends SingleItemSequence {
		/** The values of the target expression */
		private ResultSequence targetSequence;
		/** The values of the content expression */
		private ResultSequence contentSequence;

		/** Creates a new PIConstructorResult
		 *
		 * @param context context to use while evaluating
		 *
		 */
		public PIConstructorResult (XQueryContext context)	{
			super(ProcessingInstructionConstructor.this.info, context);
		}

		/** Compute the Next Item.
		 *
		 * @return	returns the next item
		 */
		@Override
		public Item computeItem() {

			// first do target computation in case dynamic target is set
			QName target = targetName;
			if (target  == null) {
				// dynamic target expression
				targetSequence = lhs.evaluate(context, true);
				Item qnameValue = null;
				// The target must be exactly one item; an empty or multi-item target raises
				// XPTY0004.
				qnameValue = targetSequence.nextItem();

				if (qnameValue == null) {
					throw new MinetraXQueryErrorException(info,
									    "XPTY0004",
									    "empty target of processing instruction");
				}
				if (targetSequence.nextItem() != null) {
					throw new MinetraXQueryErrorException(info,
									    "XPTY0004",
									    "multiple values for target of processing instruction");
				}

				// Only type codes 332, 318 and 347 are accepted. They are cast to a QName in
				// namespaceScope, and a failed cast becomes XQDY0041.
				short baseType = qnameValue.getTypeCode();
				// check for NCName, QName goes to cast anyway
				if (baseType == 332 ||
				    baseType == 318 ||
				    baseType == 347) {
					// cast to QName, to check the Prefix
					try {
						QNameValue qname =
							qnameValue.toQName(namespaceScope);
						// This sets the target for this evaluation only.
						target = qname.toJavaQName();
					}
					catch (MinetraXQueryException ex) {
						throw new MinetraXQueryErrorException(info,
										    "XQDY0041",
										    "Could not cast " + qnameValue + " (target of a processing instruction) to an xs:NCName");
					}
				}
				else {
					throw new MinetraXQueryErrorException(info,
									    "XPTY0004",
									    "The target expression of a computed processing instruction has to be an NCName or a string");
				}
			}

			// the target may not have a namespace
			if (target.getNamespaceURI()!=null && 
			    !target.getNamespaceURI().equals("")) {
				throw new MinetraXQueryErrorException(info, "XQDY0041",
								    "The target of a computed processing instruction has a namespace uri");
			}			

			// Check for "XML"
			String targetLocalName = target.getLocalPart();
			// The match ignores case, so "XML" and "Xml" are rejected as well.
			if ("xml".equalsIgnoreCase(targetLocalName)) {
				throw new MinetraXQueryErrorException(info, "XQDY0064",
								    "The target of processing instruction may not equal the reserved target 'xml' (case ignorant).");
			}

			String piContent = content;
			if (piContent == null) {
				// no content specified yet, evaluate children
				if (rhs != null) {
					// Atomized items are joined with single spaces: ("a", 1) gives "a 1".
					contentSequence = rhs.evaluate(context, true).atomize();
					Item value = contentSequence.nextItem();

					// content is string-joined sequence of children values
					StringBuilder builder = new StringBuilder();				
					while (value != null) {
						builder.append(value.asString()).append(" ");
						value = contentSequence.nextItem();
					}
					// remove the trailing separator
					if (builder.length() > 0) {
						builder = builder.deleteCharAt(builder.length() - 1);
					}

					// search for content "?>"
					if (builder.indexOf("?>") != -1) {
						throw new MinetraXQueryErrorException(info, "XQDY0026",
										    "The contents of a processing instruction may not contain '?>'.");
					}
					// drop leading whitespace
					int wsOffset = 0;
					// Only leading whitespace is dropped; "  x " becomes "x ".
					while ((wsOffset < builder.length()) && 
					       Character.isWhitespace(builder.charAt(wsOffset))) {
						wsOffset++;
					}	
					if (wsOffset != 0) {
						// delete the initial whitespace
						builder.delete(0, wsOffset);
					}

					// Like the target, the content is kept for this evaluation only.
					piContent = builder.toString();
				} else {
					// no content
					piContent = "";
				}
			} // else use the constant content


			Document document = context.getCollationResolver();
			// Only the local part of the target is used.
			ProcessingInstruction pi = document.createProcessingInstruction(targetLocalName,piContent);
						
			return (Item) pi;
		}

		/**
		 * @return true always.
		 */
		public boolean isNodeConstructor() { 
		    return true;
		}

	}




}
