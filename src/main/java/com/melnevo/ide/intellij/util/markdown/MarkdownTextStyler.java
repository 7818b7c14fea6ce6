/*
 * Walks parsed markdown with a visitor and appends each text and inline-code literal to a colored
 * text container, styled by the emphasis that encloses it. The visitor keeps one current attribute
 * set. Strong or plain emphasis swaps in a bold or italic variant while its children are visited,
 * then restores the previous set, so nested emphasis combines. The static helpers derive those
 * variants from a base and keep its other settings. Node types the visitor does not override are
 * descended into without a change of style.
 */
package com.melnevo.ide.intellij.util.markdown;

import com.google.common.annotations.VisibleForTesting;
import com.intellij.ui.ColoredTextContainer;
import com.intellij.ui.JBColor;
import com.intellij.ui.SimpleTextAttributes;
import com.melnevo.ide.commons.util.markdown.MarkdownUtils;

import java.awt.Color;
import java.util.Objects;
import java.util.function.UnaryOperator;

import org.commonmark.node.AbstractVisitor;
import org.commonmark.node.Code;
import org.commonmark.node.Emphasis;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;

/**
 * Renders a part of a markdown document into a {@link ColoredTextContainer}.
 * Interprets {@code code}, <b>bold</b> and <i>italics</i>.
 */
public class MarkdownTextStyler {

  /**
   * The same color is given for light and dark themes, so code looks the same in both.
   */
  private static final JBColor CODE_COLOR = new JBColor(new Color(0xCC7832), new Color(0xCC7832));
  private final String markdown;

  /**
   * Creates a {@link MarkdownTextStyler} for the given markdown. Use {@link #style(ColoredTextContainer)} to actually render the text.
   */
  public MarkdownTextStyler(String markdown) {
    this.markdown = Objects.requireNonNull(markdown);
  }

  /**
   * Renders the markdown pieces into the given {@link ColoredTextContainer} styled appropriately.
   */
  public void style(ColoredTextContainer styledText) {
    MarkdownUtils.visitMarkdown(markdown, new AbstractVisitor() {

      // Starts as regular attributes; only withStyle changes it, and each change is undone when
      // the nested visit returns.
      SimpleTextAttributes currentAttributes = SimpleTextAttributes.REGULAR_ATTRIBUTES;

      @Override
      public void visit(Text text) {
        styledText.append(text.getLiteral(), currentAttributes);
      }

      @Override
      public void visit(Code code) {
        // Code takes the enclosing attributes with only the color changed, so code inside bold
        // stays bold.
        styledText.append(code.getLiteral(), makeCode(currentAttributes));
      }

      @Override
      public void visit(StrongEmphasis strongEmphasis) {
        // super.visit descends into the children, so their text is appended while bold is in
        // effect.
        withStyle(MarkdownTextStyler::makeBold, () -> super.visit(strongEmphasis));
      }

      @Override
      public void visit(Emphasis emphasis) {
        withStyle(MarkdownTextStyler::makeItalic, () -> super.visit(emphasis));
      }

      private void withStyle(UnaryOperator<SimpleTextAttributes> makeNested, Runnable r) {
        SimpleTextAttributes outer = currentAttributes;
        currentAttributes = makeNested.apply(currentAttributes);
        r.run();
        // Restoring the saved outer value, rather than clearing a flag, keeps bold in effect after
        // an italic span nested inside bold ends.
        currentAttributes = outer;
      }
    });
  }

  @VisibleForTesting
  static SimpleTextAttributes makeBold(SimpleTextAttributes base) {
    // Bitwise OR adds bold to the existing style flags; an italic base becomes bold and italic,
    // and an already bold base is unchanged.
    return base.derive(base.getStyle() | SimpleTextAttributes.STYLE_BOLD, base.getFgColor(),
        base.getBgColor(), base.getWaveColor());
  }

  @VisibleForTesting
  static SimpleTextAttributes makeItalic(SimpleTextAttributes base) {
    return base.derive(base.getStyle() | SimpleTextAttributes.STYLE_ITALIC, base.getFgColor(),
        base.getBgColor(), base.getWaveColor());
  }

  @VisibleForTesting
  static SimpleTextAttributes makeCode(SimpleTextAttributes base) {
    return base.derive(base.getStyle(), CODE_COLOR, base.getBgColor(), base.getWaveColor());
  }

}
