/*
 * Builds an XML comment node lazily, either from fixed text or from the result of an argument
 * expression. evaluate returns a single-item sequence, and its computeItem produces the text and
 * creates the node through the document taken from the context. Evaluated text has its items
 * joined with single spaces and is rejected with XQDY0072 if it ends in a hyphen or holds two
 * adjacent hyphens.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryErrorException;

public class CommentConstructor extends AbstractFunction {

  /**
   * Set only by the expression constructor; null when fixed contents are given.
   */
  private final AbstractFunction argExpression;

  /**
   * When non-null this text is used as it stands, skipping both hyphen checks.
   */
  private final String contents;

  public CommentConstructor(XQueryStackTraceElementImpl info,
                            AbstractFunction argExpression) {
    super(info);
    this.argExpression = argExpression;
    this.contents = null;
  }

  public CommentConstructor(XQueryStackTraceElementImpl info,
                            String contents) {
    super(info);
    this.argExpression = null;
    this.contents = contents;
  }

  @Override
  public ResultSequence evaluate(XQueryContext context,
                                 boolean ordered) {
    // Nothing is evaluated here; the work is deferred to computeItem.
    return new CommentConstructorResult(context);
  }

  private final class CommentConstructorResult extends SingleItemSequence {

    private CommentConstructorResult(XQueryContext context) {
      super(getBaseInfo(CommentConstructor.this), context);
    }

    @Override
    public Item computeItem() {
      String resContent = null;
      if (getContents(CommentConstructor.this) != null) {
        resContent = getContents(CommentConstructor.this);
      } else {
        // The argument is evaluated in ordered mode, then atomized so that each item can be
        // rendered with asString.
        ResultSequence result = getArgExpression(CommentConstructor.this).evaluate(context, true).atomize();

        Item value = result.nextItem();
        StringBuilder text = new StringBuilder();
        while (value != null) {
          text.append(value.asString()).append(" ");
          value = result.nextItem();
        }
        // Drops the trailing separator, so items "a" and "b" give "a b " and then "a b"; with no
        // items the text stays empty.
        if (text.length() > 0) {
          text = text.deleteCharAt(text.length() - 1);
        }

        // This test runs first, so "a--" reports the trailing-hyphen error rather than the
        // adjacent-hyphen one.
        if (text.length() >= 1 && text.charAt(text.length() - 1) == '-') {
          //raise an error if the content ends with a -
          throw new MinetraXQueryErrorException(
              getTrailingHyphenInfo(CommentConstructor.this),
              "XQDY0072",
              "Constructed XML comment contains a hyphen ('-') as the last character.");

        } else if (text.indexOf("--") != -1) {
          //raise an error if the content contains two consecutive hyphens
          throw new MinetraXQueryErrorException(
              getAdjacentHyphenInfo(CommentConstructor.this),
              "XQDY0072",
              "Constructed XML comment contains two adjacent hyphens ('--').");

        } else {
          resContent = text.toString();
        }
      }

      //create the comment node in the context's document
      StoredDocument document = context.getCollationResolver();
      return document.createComment(resContent);
    }

    public boolean isOptimizable() {
      return true;
    }
  }

  @Override
  public SequenceType getSignature() {
    // 8 is the DOM node type code for a comment node.
    return SequenceType.ofNodeType((short) 8, (short) 0);
  }

  /**
   * These static accessors give the inner result class the expression's fields; all three info
   * getters return the same info.
   */
  public static XQueryStackTraceElementImpl getBaseInfo(CommentConstructor expr) {
    return expr.info;
  }

  public static String getContents(CommentConstructor expr) {
    return expr.contents;
  }

  public static AbstractFunction getArgExpression(CommentConstructor expr) {
    return expr.argExpression;
  }

  public static XQueryStackTraceElementImpl getTrailingHyphenInfo(CommentConstructor expr) {
    return expr.info;
  }

  public static XQueryStackTraceElementImpl getAdjacentHyphenInfo(
      CommentConstructor expr) {
    return expr.info;
  }

}
