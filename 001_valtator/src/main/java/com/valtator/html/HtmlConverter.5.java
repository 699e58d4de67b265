/*
 * Turns the children of parsed HTML list items, definition terms and descriptions, font elements
 * and span elements into LayoutElement blocks, which are added to a container passed in by the
 * caller. Each converter copies the inherited AIObjectStyle. When flags is non-zero it layers CSS
 * or font attributes onto that copy and registers it in htmlBlock.styleInfo, and the returned
 * index becomes the parent of new blocks. Children are walked in order: text is buffered and
 * flushed into the shared currentBlock before any other child, and elements are dispatched by tag
 * name to sibling converters, which may recurse back here. List item, term and description
 * converters clear currentBlock when they finish, while font and span leave it open so text around
 * them keeps flowing into one block.
 */
package com.valtator.html;
import ai.org.jsoup.nodes.Node;
import com.valtator.manager.AICharShape;
import com.valtator.manager.AIObjectStyle;
import com.valtator.manager.AIParaShape;
import com.valtator.manager.AIreqres;
import com.valtator.manager.Paragraph;
import com.valtator.manager.TextRun;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Converter state lives in fields, so the recursive methods below share one currentBlock, one
 * flags value and one htmlBlock style table across the whole tree walk.
 */
public final class HtmlConverter {
	private AIreqres request;

	private Logger logger;

	private Vector<LayoutElement> blocks = null;

	private String source;

	private String baseText;

	/**
	 * Block whose style info collects the styles created during conversion.
	 */
	private AIHtmlBlock htmlBlock;

	private Map<String, Integer> colorMap = null;

	private double scale;

	/**
	 * Bit flags selecting which style attributes are applied; zero applies none.
	 */
	private int flags;

	/**
	 * Base font height, scaled by relative font sizes.
	 */
	private int baseFontHeight;

	private int depth = 0;

	private int indent = 0;

	private String bulletStyle = null;

	/**
	 * The LayoutElement block that currently receives inline content; reset to null so
	 * that a fresh block is started for the next inline run.
	 */
	private LayoutElement currentBlock;

	private List<CssRule> rules = null;

	private int counter = 0;
	/**
	 * Converts an LI node's children into blocks added to container, working on a copy of style so
	 * the caller's style object is not edited. A hidden node returns at once and adds nothing. The
	 * first block the item produces may later get a bullet.
	 */
	private void convertListItem(Node node, LayoutElement container, int parent,
			AIObjectStyle style) {
		if (isHidden(node))
			return;

		AIObjectStyle newStyle = new AIObjectStyle(style);

		// With flags at zero no styling is applied and parent keeps the caller's value; otherwise
		// parent becomes the index returned by styleInfo, so every block created for this item
		// points at the item's own style.
		if (this.flags != 0) {
			this.applyCssStyle(null, node, newStyle, false);
			parent = this.htmlBlock.styleInfo.addObjectStyle(newStyle);
		}

		// Index where this item's first added block will sit; if the item adds nothing, the size
		// is unchanged and no bullet is set.
		int startNum = container.children.size();

		String text = "";
		Node child;
		for (Iterator<Node> it = node.childNodes().iterator(); it.hasNext(); ) {
			child = it.next();
			String cname = child.nodeName();
			// Only a node that prints as exactly one space is skipped; text with two spaces or a
			// newline falls through and is buffered as text.
			if (child.toString().equals(" ")) {
				continue;
			}

			if ("#comment".equals(cname))
				continue;
			// Pending text is flushed before the next child is handled, so text and nested
			// elements keep document order; a null currentBlock first gets a new P block added to
			// container.
			if (text.length() != 0) {
				if (this.currentBlock == null) {
					this.currentBlock = new LayoutElement(parent);
					this.currentBlock.data = "P";
					container.children.add(this.currentBlock);
				}
				TextRun textRun = this.getOrCreateTextRun(newStyle, this.currentBlock);

				textRun.appendText(text);
				text = "";
			}

			// A nested P is flattened: its children go straight into the same container under this
			// item's parent style.
			if (cname.toUpperCase().equals("P")) {
				convertChildren(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("TABLE")) {
				convertTable(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("IMG")) {
				LayoutElement elem = new LayoutElement(parent);
				elem.data = "IMG";
				// The image block is added only when addImage reports success, so a failed image
				// leaves no IMG entry behind.
				if (this.addImage(child, elem, null)) {
					container.children.add(elem);
				}
			}

			else if (cname.toUpperCase().equals("DIV")) {
				convertNode(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("DL")) {
				processDefinitionList(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("OL")) {
				processOrderedList(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("UL")) {
				processUnorderedList(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("DT")) {
				// Clearing currentBlock before a nested term, item or description keeps that
				// nested content from merging into the paragraph block this item was filling.
				this.currentBlock = null;
				convertDefinitionTerm(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("LI")) {
				this.currentBlock = null;
				convertListItem(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("DD")) {
				this.currentBlock = null;
				convertDefinitionDesc(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("H1") || cname.toUpperCase().equals("H2")
					|| cname.toUpperCase().equals("H3") || cname.toUpperCase().equals("H4")
					|| cname.toUpperCase().equals("H5") || cname.toUpperCase().equals("H6")) {
				processHeading(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("FONT")) {
				convertFont(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("SPAN")) {
				convertSpan(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("BR")) {
				// A line break needs a block to act on, so one is created when none is open, and
				// an empty block first gets a Paragraph so there is a last element to enable.
				if (this.currentBlock == null) {
					this.currentBlock = new LayoutElement(parent);
					this.currentBlock.data = "P";
					container.children.add(this.currentBlock);
				}

				if (this.currentBlock.elements.isEmpty()) {
					Paragraph paragraph = new Paragraph();
					this.currentBlock.elements.add(paragraph);
				}
				// For example, with currentBlock null a BR yields a new P block holding two
				// paragraphs: the first set enabled, the second a fresh empty one at the end.
				Paragraph textflow = this.currentBlock.elements
						.get(this.currentBlock.elements.size() - 1);

				textflow.setEnabled(true);
				this.currentBlock.elements.add(new Paragraph());
			}

			else if (cname.toUpperCase().equals("SUB") || cname.toUpperCase().equals("SUP")) {
				applySubSuperscript(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("#TEXT")) {
				// Adjacent text nodes are concatenated and written as one run, either when the
				// next non-text child arrives or after the loop.
				text += textOf(child);
			} else {
				// Any tag not matched above is handed to processNode with this item's style and
				// parent.
				processNode(child, container, parent, newStyle);
			}
		}

		// Text after the last element child is flushed here, into the open block or a new one.
		if (text.length() != 0) {
			if (this.currentBlock == null) {
				this.currentBlock = new LayoutElement(parent);

				if (text.length() != 0)
					this.currentBlock.data = "P";
				else
					this.currentBlock.data = "LI";
				container.children.add(this.currentBlock);
			}
			TextRun textRun = this.getOrCreateTextRun(newStyle, this.currentBlock);

			textRun.appendText(text);
		}

		AIParaShape paraShape;
		// A bullet is set only when this item added at least one block and the paragraph shape of
		// the item's style has a right margin above 5; it goes on the first added block, which may
		// come from nested content rather than the item's own text.
		if (startNum < container.children.size()
				&& (paraShape = this.htmlBlock.styleInfo.getParaShape(newStyle.getParaShape()))
						.getRightMargin() > 5) {
			LayoutElement firstElement = container.children.get(startNum);
			firstElement.pattern = "● ";
		}
		// Ending the item closes its inline block so the next sibling starts a fresh one.
		this.currentBlock = null;
	}

	/**
	 * Converts a DT node with the same walk as a list item but without any bullet or numbering
	 * step; hidden terms add nothing.
	 */
	private void convertDefinitionTerm(Node node, LayoutElement container, int parent,
			AIObjectStyle style) {
		if (isHidden(node))
			return;

		AIObjectStyle newStyle = new AIObjectStyle(style);

		// As for list items, parent becomes this term's registered style index only when flags is
		// non-zero.
		if (this.flags != 0) {
			this.applyCssStyle(null, node, newStyle, false);
			parent = this.htmlBlock.styleInfo.addObjectStyle(newStyle);
		}

		String text = "";
		Node child;
		for (Iterator<Node> it = node.childNodes().iterator(); it.hasNext(); ) {
			child = it.next();
			String cname = child.nodeName();
			if (child.toString().equals(" ")) {
				continue;
			}

			if ("#comment".equals(cname))
				continue;
			// Buffered text is written out before the next child so it stays ahead of that child
			// in the output.
			if (text.length() != 0) {
				if (this.currentBlock == null) {
					this.currentBlock = new LayoutElement(parent);
					this.currentBlock.data = "P";
					container.children.add(this.currentBlock);
				}
				TextRun textRun = this.getOrCreateTextRun(newStyle, this.currentBlock);

				textRun.appendText(text);
				text = "";
			}

			if (cname.toUpperCase().equals("P")) {
				convertChildren(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("TABLE")) {
				convertTable(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("IMG")) {
				LayoutElement elem = new LayoutElement(parent);
				elem.data = "IMG";
				if (this.addImage(child, elem, null)) {
					container.children.add(elem);
				}
			}

			else if (cname.toUpperCase().equals("DIV")) {
				convertNode(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("DL")) {
				processDefinitionList(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("OL")) {
				processOrderedList(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("UL")) {
				processUnorderedList(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("DT")) {
				this.currentBlock = null;
				convertDefinitionTerm(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("LI")) {
				this.currentBlock = null;
				convertListItem(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("DD")) {
				this.currentBlock = null;
				convertDefinitionDesc(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("H1") || cname.toUpperCase().equals("H2")
					|| cname.toUpperCase().equals("H3") || cname.toUpperCase().equals("H4")
					|| cname.toUpperCase().equals("H5") || cname.toUpperCase().equals("H6")) {
				processHeading(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("FONT")) {
				convertFont(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("SPAN")) {
				convertSpan(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("BR")) {
				// Line breaks work as in list items: the open block, or a new P block, gets its
				// last paragraph enabled and a new paragraph appended.
				if (this.currentBlock == null) {
					this.currentBlock = new LayoutElement(parent);
					this.currentBlock.data = "P";
					container.children.add(this.currentBlock);
				}

				if (this.currentBlock.elements.isEmpty()) {
					Paragraph paragraph = new Paragraph();
					this.currentBlock.elements.add(paragraph);
				}
				Paragraph textflow = this.currentBlock.elements
						.get(this.currentBlock.elements.size() - 1);

				textflow.setEnabled(true);
				this.currentBlock.elements.add(new Paragraph());
			}

			else if (cname.toUpperCase().equals("SUB") || cname.toUpperCase().equals("SUP")) {
				applySubSuperscript(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("#TEXT")) {
				text += this.textOf(child);

			} else {
				processNode(child, container, parent, newStyle);
			}
		}

		if (text.length() != 0) {
			if (this.currentBlock == null) {
				this.currentBlock = new LayoutElement(parent);
				this.currentBlock.data = "P";
				container.children.add(this.currentBlock);
			}
			TextRun textRun = this.getOrCreateTextRun(newStyle, this.currentBlock);

			textRun.appendText(text);
		}

		// Closing the term's block keeps a following DD from writing into it.
		this.currentBlock = null;
	}

	/**
	 * Converts a DD node; unlike a term, the first block it produces always gets a bullet pattern,
	 * and the range it produced is passed to applyListNumbering.
	 */
	private void convertDefinitionDesc(Node node, LayoutElement container, int parent,
			AIObjectStyle style) {
		if (isHidden(node))
			return;

		AIObjectStyle newStyle = new AIObjectStyle(style);

		if (this.flags != 0) {
			this.applyCssStyle(null, node, newStyle, false);
			parent = this.htmlBlock.styleInfo.addObjectStyle(newStyle);
		}

		// Captured before the walk so the numbering call below starts at the blocks this
		// description added.
		int startNum = container.children.size();

		String text = "";
		Node child;
		for (Iterator<Node> it = node.childNodes().iterator(); it.hasNext(); ) {
			child = it.next();
			String cname = child.nodeName();
			if (child.toString().equals(" ")) {
				continue;
			}

			if ("#comment".equals(cname))
				continue;
			if (text.length() != 0) {
				if (this.currentBlock == null) {
					this.currentBlock = new LayoutElement(parent);
					this.currentBlock.data = "P";
					container.children.add(this.currentBlock);
				}
				TextRun textRun = this.getOrCreateTextRun(newStyle, this.currentBlock);

				textRun.appendText(text);
				text = "";
			}

			if (cname.toUpperCase().equals("P")) {
				convertChildren(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("TABLE")) {
				convertTable(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("IMG")) {
				LayoutElement elem = new LayoutElement(parent);
				elem.data = "IMG";
				if (this.addImage(child, elem, null)) {
					container.children.add(elem);
				}
			}

			else if (cname.toUpperCase().equals("DIV")) {
				convertNode(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("DL")) {
				processDefinitionList(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("OL")) {
				processOrderedList(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("UL")) {
				processUnorderedList(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("DT")) {
				this.currentBlock = null;
				convertDefinitionTerm(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("LI")) {
				this.currentBlock = null;
				convertListItem(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("DD")) {
				this.currentBlock = null;
				convertDefinitionDesc(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("H1") || cname.toUpperCase().equals("H2")
					|| cname.toUpperCase().equals("H3") || cname.toUpperCase().equals("H4")
					|| cname.toUpperCase().equals("H5") || cname.toUpperCase().equals("H6")) {
				processHeading(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("FONT")) {
				convertFont(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("SPAN")) {
				convertSpan(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("BR")) {
				if (this.currentBlock == null) {
					this.currentBlock = new LayoutElement(parent);
					this.currentBlock.data = "P";
					container.children.add(this.currentBlock);
				}

				if (this.currentBlock.elements.isEmpty()) {
					this.currentBlock.elements.add(new Paragraph());
				}
				this.currentBlock.elements.get(this.currentBlock.elements.size() - 1)
						.setEnabled(true);
				this.currentBlock.elements.add(new Paragraph());
			}

			else if (cname.toUpperCase().equals("SUB") || cname.toUpperCase().equals("SUP")) {
				applySubSuperscript(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("#TEXT")) {
				text += this.textOf(child);

			} else {
				processNode(child, container, parent, newStyle);
			}
		}

		if (text.length() != 0) {
			if (this.currentBlock == null) {
				this.currentBlock = new LayoutElement(parent);
				this.currentBlock.data = "P";
				container.children.add(this.currentBlock);
			}
			TextRun textRun = this.getOrCreateTextRun(newStyle, this.currentBlock);

			textRun.appendText(text);
		}

		// Runs only when something was added; the bullet pattern is set on the first added block,
		// then applyListNumbering gets the start index, 0 and the empty prefix.
		if (startNum < container.children.size()) {
			final String prefix = "";
			LayoutElement firstElement = container.children.get(startNum);

			firstElement.pattern = "● ";
			this.applyListNumbering(startNum, 0, prefix, container);
		}

		this.currentBlock = null;
	}

	/**
	 * Converts a FONT node, building a new char shape from its color, face and size attributes
	 * when the matching flag bits are set, then walking the children like the other converters.
	 */
	private void convertFont(Node node, LayoutElement container, int parent,
			AIObjectStyle style) {
		AIObjectStyle newStyle = new AIObjectStyle(style);

		if (this.flags != 0) {

			// A new AICharShape is built from the shape the inherited style points at; only the
			// attributes enabled below change it before it is registered.
			AICharShape charShape = new AICharShape(
					this.htmlBlock.styleInfo.getCharShape(newStyle.getCharShape()));

			String attr;

			// Bit 0x80 enables the Color attribute; parseColor receives the current color together
			// with the attribute text.
			if ((this.flags & 0x80) == 0x80) {
				charShape.setFontColor(this.parseColor(charShape.getFontColor(), node.attr("Color")));
			}

			// Bit 8 enables the face attribute. A leading double quote removes every quote, then
			// only the first name of a comma list is kept, so "Arial", sans becomes Arial; a
			// result that ends up empty, as with ",Arial", registers no face.
			if ((this.flags & 8) == 8) {
				attr = node.attr("face");

				if (!attr.equals("")) {
					if (attr.substring(0, 1).equals("\"")) {
						attr = attr.replace("\"", "");
					}

					// only the first face of a comma separated list is used
					if (attr.indexOf(',') != -1) {
						attr = attr.substring(0, attr.indexOf(','));
					}

					if (!attr.equals("")) {
						charShape.setFontFace(this.htmlBlock.styleInfo.addFontFace(attr));
					}
				}

			}

			// Bit 4 enables the Size attribute, parsed with the suffix font appended and scaled as
			// a percentage of baseFontHeight; for example, a parsed 150 with baseFontHeight 1000
			// gives 1000 * 150 / 100 = 1500.
			if ((this.flags & 4) == 4) {
				attr = node.attr("Size");

				if (!attr.equals("")) {
					int size = this.parseLengthValue(attr + "font");
					size = this.baseFontHeight * size / 100;

					charShape.setHeight(Math.round(size));
				}

			}

			// The edited char shape is registered first and its index stored in newStyle, so
			// applyCssStyle works on a style that already carries the attribute values; the
			// resulting object style index then replaces parent.
			newStyle.setCharShape(this.htmlBlock.styleInfo.addCharShape(charShape));
			this.applyCssStyle(null, node, newStyle, false);
			parent = this.htmlBlock.styleInfo.addObjectStyle(newStyle);
		}

		// From here the walk matches the list item converter, without the bullet step at the end.
		String text = "";
		Node child;
		for (Iterator<Node> it = node.childNodes().iterator(); it.hasNext(); ) {
			child = it.next();
			String cname = child.nodeName();
			if (child.toString().equals(" ")) {
				continue;
			}

			if ("#comment".equals(cname))
				continue;
			if (text.length() != 0) {

				if (this.currentBlock == null) {
					this.currentBlock = new LayoutElement(parent);
					this.currentBlock.data = "P";
					container.children.add(this.currentBlock);
				}
				TextRun textRun = this.getOrCreateTextRun(newStyle, this.currentBlock);

				textRun.appendText(text);
				text = "";
			}

			if (cname.toUpperCase().equals("P")) {
				convertChildren(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("TABLE")) {
				convertTable(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("IMG")) {
				LayoutElement elem = new LayoutElement(parent);
				elem.data = "IMG";
				if (this.addImage(child, elem, null)) {
					container.children.add(elem);
				}
			}

			else if (cname.toUpperCase().equals("DIV")) {
				convertNode(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("DL")) {
				processDefinitionList(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("OL")) {
				processOrderedList(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("UL")) {
				processUnorderedList(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("DT")) {
				this.currentBlock = null;
				convertDefinitionTerm(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("LI")) {
				this.currentBlock = null;
				convertListItem(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("DD")) {
				this.currentBlock = null;
				convertDefinitionDesc(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("H1") || cname.toUpperCase().equals("H2")
					|| cname.toUpperCase().equals("H3") || cname.toUpperCase().equals("H4")
					|| cname.toUpperCase().equals("H5") || cname.toUpperCase().equals("H6")) {
				processHeading(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("FONT")) {
				convertFont(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("SPAN")) {
				convertSpan(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("BR")) {
				if (this.currentBlock == null) {
					this.currentBlock = new LayoutElement(parent);
					this.currentBlock.data = "P";
					container.children.add(this.currentBlock);
				}

				if (this.currentBlock.elements.isEmpty()) {
					this.currentBlock.elements.add(new Paragraph());
				}
				this.currentBlock.elements.get(this.currentBlock.elements.size() - 1)
						.setEnabled(true);
				this.currentBlock.elements.add(new Paragraph());
			}

			else if (cname.toUpperCase().equals("SUB") || cname.toUpperCase().equals("SUP")) {
				this.applySubSuperscript(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("#TEXT")) {
				text += textOf(child);
			} else {
				processNode(child, container, parent, newStyle);
			}
		}

		// Final text is flushed but currentBlock is not cleared, so inline text after the font
		// element can continue in the same block.
		if (text.length() != 0) {

			if (this.currentBlock == null) {
				this.currentBlock = new LayoutElement(parent);
				this.currentBlock.data = "P";
				container.children.add(this.currentBlock);
			}
			TextRun textRun = this.getOrCreateTextRun(newStyle, this.currentBlock);

			textRun.appendText(text);
		}

	}

	/**
	 * Converts a SPAN node like the font converter but without attribute parsing, adding handling
	 * that drops whitespace and line breaks around images. Hidden spans add nothing.
	 */
	private void convertSpan(Node node, LayoutElement container, int parent,
			AIObjectStyle style) {
		if (isHidden(node))
			return;

		AIObjectStyle newStyle = new AIObjectStyle(style);
		if (this.flags != 0) {
			this.applyCssStyle(null, node, newStyle, false);
			parent = this.htmlBlock.styleInfo.addObjectStyle(newStyle);
		}

		// name of the last image child, used to suppress line breaks and blanks right after it
		String lastTag = "";

		String text = "";
		Node child;
		for (Iterator<Node> it = node.childNodes().iterator(); it.hasNext(); ) {
			child = it.next();
			String cname = child.nodeName();
			if (child.toString().equals(" ")) {
				continue;
			}

			if ("#comment".equals(cname))
				continue;
			if (text.length() != 0) {
				// Whitespace-only text is discarded when the next child is an image, so blanks
				// between text and an image never become a run; any other pending text is flushed
				// as usual.
				if (text.trim().equals("") && cname.toUpperCase().equals("IMG"))
						text = "";
				else {
					if (this.currentBlock == null) {
						this.currentBlock = new LayoutElement(parent);
						this.currentBlock.data = "P";
						container.children.add(this.currentBlock);
					}
					TextRun textRun = this.getOrCreateTextRun(newStyle, this.currentBlock);

					textRun.appendText(text);
					text = "";
				}
			}

			if (cname.toUpperCase().equals("P")) {
				convertChildren(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("TABLE")) {
				convertTable(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("IMG")) {
				// Recording the image arms the line break check below; lastTag is cleared only
				// when a break is skipped, so a later BR in this span is still checked against
				// this image.
				lastTag = cname;
				LayoutElement elem = new LayoutElement(parent);
				elem.data = "IMG";
				if (this.addImage(child, elem, null)) {
					container.children.add(elem);
				}
			}

			else if (cname.toUpperCase().equals("DIV")) {
				convertNode(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("DL")) {
				processDefinitionList(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("OL")) {
				processOrderedList(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("UL")) {
				processUnorderedList(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("DT")) {
				this.currentBlock = null;
				convertDefinitionTerm(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("LI")) {
				this.currentBlock = null;
				convertListItem(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("DD")) {
				this.currentBlock = null;
				convertDefinitionDesc(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("H1") || cname.toUpperCase().equals("H2")
					|| cname.toUpperCase().equals("H3") || cname.toUpperCase().equals("H4")
					|| cname.toUpperCase().equals("H5") || cname.toUpperCase().equals("H6")) {
				processHeading(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("FONT")) {
				convertFont(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("SPAN")) {
				convertSpan(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("BR")) {
				// A BR after an image is dropped when it is the span's last child or when its next
				// sibling is a BR, DIV, P, TABLE, DL, OL or UL. Only the direct next sibling is
				// examined, so a text node in between, even whitespace, keeps the break.
				if (lastTag.toUpperCase().equals("IMG")) {
					if (child.nextSibling() == null) {
						lastTag = "";
						continue;
					} else {
						String nextName = child.nextSibling().nodeName().toUpperCase();
						if (nextName.equals("BR") || nextName.equals("DIV") || nextName.equals("P")
								|| nextName.equals("TABLE") || nextName.equals("DL") || nextName.equals("OL")
								|| nextName.equals("UL")) {
							lastTag = "";
							continue;
						}
					}
				}

				// A break that is kept works as in the other converters: ensure a block and a
				// paragraph, enable the last paragraph, append a new one.
				if (this.currentBlock == null) {
					this.currentBlock = new LayoutElement(parent);
					this.currentBlock.data = "P";
					container.children.add(this.currentBlock);
				}

				if (this.currentBlock.elements.isEmpty()) {
					this.currentBlock.elements.add(new Paragraph());
				}
				this.currentBlock.elements.get(this.currentBlock.elements.size() - 1)
						.setEnabled(true);
				this.currentBlock.elements.add(new Paragraph());
			}

			else if (cname.toUpperCase().equals("SUB") || cname.toUpperCase().equals("SUP")) {
				applySubSuperscript(child, container, parent, newStyle);
			}

			else if (cname.toUpperCase().equals("#TEXT")) {
				text += textOf(child);

			} else {
				// Any tag not matched above is handed to processNode with the span's style and
				// parent.
				processNode(child, container, parent, newStyle);
			}
		}

		if (text.length() != 0) {
			// Leftover whitespace-only text is dropped when an image appeared in the span; as with
			// font, currentBlock stays open afterwards.
			if (text.trim().equals("") && lastTag.toUpperCase().equals("IMG")) {
				// whitespace after an image is dropped
			} else {
				if (this.currentBlock == null) {
					this.currentBlock = new LayoutElement(parent);
					this.currentBlock.data = "P";
					container.children.add(this.currentBlock);
				}
				TextRun textRun = this.getOrCreateTextRun(newStyle, this.currentBlock);

				textRun.appendText(text);
			}
		}
	}

}
