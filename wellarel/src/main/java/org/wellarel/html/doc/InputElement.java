/*
 * Draws INPUT, TEXTAREA and SELECT form controls and anchor placeholders, both on screen graphics
 * and through the PDF device, and can also emit a plain text form for the RTF table writer. While
 * dimensionsComputed is false, getBoxWidth, getBoxHeight, getBaseline and paint first call
 * computeDimensions. For INPUT and anchors, that call runs initFromAttributes once. For TEXTAREA
 * and SELECT, it sizes the box from the options collected earlier through addOption. paint sends
 * hidden inputs, text mode, INPUT and anchors down separate paths and draws textareas and selects
 * itself. When the document generates PDF forms and a control is not disabled, each path also
 * registers a form field through PD4Device.addFormElement. setVariables replaces $[key] tokens in
 * option texts and in the value before painting.
 */
package org.wellarel.html.doc;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.wellarel.html.doc.bidi.BidiConverter;
import org.wellarel.html.doc.view.CachedImage;
import org.wellarel.html.util.RenderContext;
import org.wellarel.pd4ml.pdf.PD4Device;
import org.wellarel.pd4ml.pdf.PdfBaseWriter;
import org.wellarel.pd4ml.pdf.PdfPageGraphics;
import org.wellarel.pd4ml.pdf.PdfTableGraphics;

/**
 * Renders INPUT, TEXTAREA and SELECT form controls.
 */
public class InputElement extends Element2 {

	/**
	 * Checked before each size or paint query; while it is false, computeDimensions runs again and
	 * rebuilds the font metrics.
	 */
	private boolean dimensionsComputed = false;
	
	// control kind: 0 text, 1 submit/button, 2 hidden, 3 radio, 4 checkbox, 5 password,
	// 6 anchor, 12 reset, 14 signature (INPUT); 7 textarea, 8 multi-row select, 9 single-row select
	private int inputType;

	// INPUT value; originalValue keeps it before substitution
	private String value;

	/**
	 * Holds the value before any substitution. Each new substitution index starts again from it,
	 * so tokens replaced for one index are not lost for the next.
	 */
	private String originalValue;
	/**
	 * Index of the last substitution applied to value; -1 means none yet, and a repeated index is
	 * skipped.
	 */
	private int substitutionState = -1;

	/**
	 * Radio or checkbox image. Outside PDF form output it is loaded on first paint and reused
	 * afterwards. The form path overwrites it with each appearance image it registers.
	 */
	private CachedImage image;

	/**
	 * Makes initFromAttributes run once only, so a value already substituted by setVariables is
	 * not read again from the attribute.
	 */
	private boolean initialized = false;

	// select options; for a textarea, its text lines
	private List options = new ArrayList();
	/**
	 * Name of the PDF form field, taken from the "name" attribute; when that is absent, setId puts
	 * the element id here.
	 */
	private String fieldName = getAttribute("name", (String) null, false);

	/**
	 * Scroll arrow images, loaded lazily on the first paint that draws arrows. A failed load
	 * leaves them null, so the load is tried again on the next paint.
	 */
	private CachedImage arrowUpImage, arrowDownImage;

	/** Value text of the control (for a select, the texts of all options). */
	String description;

	/** Ascent of the control font: the text baseline within a row. */
	int baseline;
	
	/**
	 * Classpath resources, loaded through the data cache with a "java:" prefix; index 8 is the up
	 * arrow and index 9 the down arrow.
	 */
	public static final String iconPaths[] = {
        "/resources/icons/cb-on.gif",
        "/resources/icons/cb-off.gif",
        "/resources/icons/cb-on-g.gif",
        "/resources/icons/cb-off-g.gif",
        "/resources/icons/rb-on.gif",
        "/resources/icons/rb-off.gif",
        "/resources/icons/rb-on-g.gif",
        "/resources/icons/rb-off-g.gif",
		"/resources/icons/arrow-up.gif",
		"/resources/icons/arrow-dn.gif"
	};
	
	public InputElement(DomNode node, HashMap attrs, ElementType elementType, Document document, StyleBox cascadedStyles) {
		super(node, attrs, elementType, document, cascadedStyles);
	}

	/**
	 * description stays null until computeDimensions or setValue has run.
	 */
	public String toString() {
		return "InputElement("+getType()+") "+
			description;
	}

	/**
	 * The outer box without margins: content plus padding and borders on both sides. The same sum
	 * is used for width in getBoxWidth.
	 */
	public int getBoxHeight() {
		if (!dimensionsComputed)
			computeDimensions();
		return getContentHeight() +
			getPaddingTop() + getPaddingBottom() +
			getBorderTopWidth() + getBorderBottomWidth();
	}

	public int getBoxWidth() {
		if (!dimensionsComputed)
			computeDimensions();
		return getContentWidth() +
			getPaddingLeft() + getPaddingRight() +
			getBorderLeftWidth() + getBorderRightWidth();
	}

	/**
	 * For a textual INPUT, the baseline is centred between the ascent and 1.17 times the font
	 * size. Example: ascent 10 and font size 12 give (10 + 14) / 2 = 12; with padding 1 and border
	 * 2 the result is 15. Radio, checkbox, hidden, signature and anchor inputs put their baseline
	 * at the bottom of the box. Textareas and selects align on the last text row: the bottom of
	 * the content minus the font descent.
	 */
	public int getBaseline() {
		if (!dimensionsComputed)
			computeDimensions();
		if (getType() == INPUT || getType() == PD4ML_ANCHOR) {
	        if (isTextual()) {
	            return getPaddingTop() + getBorderTopWidth() + (metrics.getAscent() + (int)(getFontSize() * 1.17)) / 2;
	        }
	        return getBoxHeight();
		}
		return getPaddingTop() + getBorderTopWidth() + getContentHeight() 
			- metrics.getDescent();
	}

	/**
	 * Rebuilds the font and records its ascent as baseline. INPUT and anchors then return early,
	 * after the one-time attribute setup and without resolving the box model. Textareas and
	 * selects go on to set the kind, the description, the width and the height.
	 */
	private void computeDimensions() {
		createFont(null);
		baseline = metrics.getAscent();

		// An INPUT is set up from its attributes once; later calls keep its (substituted) value.
		if (getType() == INPUT || getType() == PD4ML_ANCHOR) {
			if (!initialized) {
				initFromAttributes();
				initialized = true;
			}
			return;
		}
		
		// A select whose size is neither 1 nor greater than 1 keeps its current inputType.
		if (getType() == TEXTAREA) inputType = 7;
		else if (getType() == selectTag) {
			int size = getIntAttribute("size", 1, false);
			if (size == 1) inputType = 9;
			else if (size > 1) inputType = 8; 
		}

		// Option texts are joined with no separator, so the description of a select holds every
		// option's text run together.
		String optionsString = "";
		for (Iterator iter= options.iterator(); iter.hasNext();) {
			SelectOption option = (SelectOption) iter.next();
			optionsString += option.getText();
		}
		setValue(optionsString);
		
		// find and set box width
		int width = getIntAttribute("width", -1);
		// An explicit width attribute overrides the sizing by cols or by option width.
		if (width >= 0) {
			setBoxWidth(width);
		} else {
			switch (inputType) {
			case 7:
				boolean overflowHidden = false;
				if (getType() == TEXTAREA) 
					overflowHidden = "hidden".equalsIgnoreCase(getAttribute("overflow", "visible", false));
				int cols = getIntAttribute("cols", 20);
				// Example: a 'W' that measures 8 with 20 cols gives 160, plus 17 for the scrollbar
				// gutter (dropped when overflow is hidden), plus 5, making 182.
				setBoxWidth((int) (metrics.measureWidth("W") * cols)  
						+ (overflowHidden ? 0 : 17) 
						+ 5 );
				break;
			case 9:
			case 8:
				// The widest option text, at least 10, plus the 17 px arrow gutter and 5 px slack.
				setBoxWidth(maxOptionWidth() +  17  + 5);
				break;
			}
		}

		// find and set box height
		int height = getIntAttribute("height", -1);
		if (height >= 0) {
			setBoxHeight(height);
		} else {
			int lineHeight = getLineHeight();
			switch (inputType) {
			case 7:
				// Rows times line height plus 2, with a floor of 38. Example: line height 15 and 2
				// rows give 32, which is raised to 38.
				setBoxHeight(Math.max(38, lineHeight * getIntAttribute("rows", 2, false) + 2));
				break;
			case 8:
				setBoxHeight(Math.max(38, lineHeight * getIntAttribute("size", 1, false) + 2));
				break;
			case 9:
				// A single-row select uses a fixed 19 px height whatever its font.
				setBoxHeight(19);
				break;
			}
		}

		resolveBoxModel(this, true);
	}

	/**
	 * Writes the control as one text string in Courier New. A textarea becomes its lines joined by
	 * \line inside brackets. A select lists every option, and an asterisk marks each selected one.
	 */
	public void drawTextMode(int x, int y, Rectangle clipRect, Graphics g) {
		Font font = new Font("Courier New", Font.PLAIN, getFontSize());
		if (getType() == INPUT || getType() == PD4ML_ANCHOR) {
			drawInputTextMode(x, y, g, font);
			return;
		}
		String s = "";
		switch (inputType) {
		case 7 :
			s = "[";
			
            for (Iterator iter= options.iterator(); iter.hasNext();) {
                SelectOption option = (SelectOption) iter.next();
                String ss = ContentElement.normalizeWhitespace(option.getText(), false, false);
                
                // Entries that are only "\n" are line breaks between textarea lines; they are
                // dropped here because \line already separates the texts.
                if (!"\n".equals(option.getText())) {
                	s += ss + "\\line";
                }
            }
            // Removes the separator after the last line (5 characters) so the closing bracket
            // follows the text directly.
            if (s.endsWith("\\line")) 
            	s = s.substring(0, s.length()-5);
            
            s+="] ";
            g.setFont(font);
		    
		    g.drawString(s, x, y);
		    break;

		case 9:
		case 8 :
            s = "[ ";

            boolean first=true;
            // Example: options A (selected) and B give "[*" then "A\line ", then two spaces,
            // "B\line ". Trimming and closing turn this into "[*A\line   B ] ".
            for (Iterator iter= options.iterator(); iter.hasNext();) {
                SelectOption option = (SelectOption) iter.next();
                String ss = ContentElement.normalizeWhitespace(option.getText(), false, false);
                
                if (option.isSelected()) {
                    if (first) {
                    	// A selected first option replaces the padded opening "[ " with "[*", so
                    	// the star takes the place of the pad.
                    	s = "[*";
                    } else {
                        s += " *";
                    }
                } else if (!first) {
                    s += "  ";
                }
                s += ss + "\\line ";
                first = false;
            }

            if (s.endsWith("\\line ")) 
            	s = s.substring(0, s.length()-6);
            
            s+=" ] ";
            g.setFont(font);
		    
		    g.drawString(s, x, y);
		    break;
		}
	}

	
	public void paint(int x, int y, Rectangle clipRect, Graphics g) {
		if (isHidden()) return;

		if (!dimensionsComputed)
			computeDimensions();
		
		// A hidden input paints nothing. It only adds a 1x1 PDF form field carrying its value,
		// placed at the element's offset.
		if (inputType == 2) { // hidden
			x += getOffsetX();
			y += getOffsetY();
			if (getDocument().isPdfGeneration()
					&& getDocument().isGenerateForms()) {
				((PD4Device) g).addFormElement(
					0,
					new Rectangle(x, y, 1, 1),
					value,
					fieldName,
					false,
					null,
					false, true, 0);
			}
			return;
		}

		// Table graphics for RTF output take the text form instead of drawn widgets.
		if (g instanceof PdfTableGraphics) {
			drawTextMode(x, y, clipRect, g);
			return;
		} 
		
		paintPageBreaks(y, clipRect, g, 0);
		
        
        // With page-break-inside: avoid on a page device, a control that does not fit on the
        // current page asks for a page break and is not painted in this pass.
        boolean mustBreak = g instanceof PdfPageGraphics && getContentHeight() > 0
            && "avoid".equalsIgnoreCase(getAttribute("page-break-inside", "auto", false));
        if (mustBreak &&
            !((PdfPageGraphics) g).fitsTheCurrentPage(y + getOffsetY(), getContentHeight())) {
            ((PdfPageGraphics) g).pageBreak(y + getOffsetY());
            return;
        } 
		
		// Offsets that were never set (zero or less) default to the padding and border width, so
		// the content starts inside the border.
		if (getOffsetX() <= 0) {
			setOffsetX(getPaddingLeft() + getBorderLeftWidth());
			setOffsetY(getPaddingTop() + getBorderTopWidth());
		}
		int contentX=x+getOffsetX();
		int contentY=y+getOffsetY();
		
		int innerX = contentX + getMarginLeft();
		int innerY = contentY + getMarginTop();
	
		// Position type 1 marks absolute placement; its coordinates are turned into page
		// coordinates before painting.
		if (getPositionType() == 1) {
			/*
			 * for absolute positioned tags client and page coords should be used
			 */
			innerX = toAbsoluteX(innerX);
			innerY = toAbsoluteY(innerY);
		}

		if (getType() == INPUT || getType() == PD4ML_ANCHOR) {
			paintInput(innerX, innerY, g);
			return;
		}
		
		// check overflow
		Shape oldClip = g.getClip();
		boolean overflowHidden = false;
		if (getType() == TEXTAREA) {
			if ("hidden".equalsIgnoreCase(getAttribute("overflow", "visible", false))) {
				g.setClip(innerX, innerY, getContentWidth(), getContentHeight());
				overflowHidden = true;
			}
		}

		paintBackground(innerX, innerY, g, getContentWidth(), null, true);
		int lineHeight=getLineHeight();
		// text baseline within the first row
		int textY = (getLineHeight() - baseline + 1) / 2 + baseline - 2; 
		
		boolean disabled = false;
		String disabledStr = getAttribute("disabled", (String)null, false);
		// Any disabled value other than "false" or "off", including an empty one, disables the
		// control.
		if (disabledStr != null && 
				!"false".equalsIgnoreCase(disabledStr) 
				&& !"off".equalsIgnoreCase(disabledStr)
		) disabled = true;
		
		boolean readonly = false;
		String readonlyStr = getAttribute("readonly", (String)null, false);
		if (readonlyStr != null 
				&& !"false".equalsIgnoreCase(readonlyStr)
				&& !"off".equalsIgnoreCase(readonlyStr)) {
			readonly = true;
		}
		
		if (options!=null) {
			Color oldColor = g.getColor();
			Shape savedClip = g.getClip();
			// Text and highlights are clipped to the content box and do not run into the arrow
			// gutter or borders outside it.
			g.setClip(innerX, innerY, getContentWidth(), getContentHeight());
			if (disabled) g.setColor(Color.lightGray);
			else g.setColor(Color.black);
			
			// set text font name, size and style
			if (getDocument().isPdfGeneration()) {
				((PD4Device)g).setFont(metrics);
			} else {
				Font font = metrics.getFont();
				int style = Font.PLAIN;
				if (metrics.isBold()) style |= Font.BOLD;
				if (metrics.isItalic()) style |= Font.ITALIC; 
				g.setFont(font.deriveFont(style));
			}
			
			switch (inputType) {
			case 7 :
				boolean wrap = true;
				String wrapAttr = getAttribute("wrap", "soft", false);
				// Only soft, hard, virtual and physical keep wrapping on; any other wrap value
				// turns it off.
				if (!"soft".equalsIgnoreCase(wrapAttr)
					&& !"hard".equalsIgnoreCase(wrapAttr)
					&& !"virtual".equalsIgnoreCase(wrapAttr)
					&& !"physical".equalsIgnoreCase(wrapAttr)
				) wrap = false; // wrap = off
				
                boolean first=true;
                for (Iterator iter= options.iterator(); iter.hasNext();) {
                    SelectOption option = (SelectOption) iter.next();
                    String s = ContentElement.normalizeWhitespace(option.getText(), wrap, false);
                    // A "\n" entry moves down one row, unless nothing has been drawn yet; a
                    // leading break is skipped just as it is removed from the PDF field value
                    // below.
                    if ("\n".equals(option.getText())) {
                        if (first) first = false;
                        else textY += lineHeight;
                    } else {
                    	first = false;
                    	String str = toBidiText(s);
                    	
                        // Wrapping is applied only when bidi conversion left the text unchanged;
                        // reordered right-to-left text is drawn as one unwrapped line.
                        if (wrap && str!=null && str.equals(s)) {
                        	do {
                            	// The wrap width leaves room for the 18 px arrow gutter unless
                            	// overflow is hidden.
                            	s = metrics.wrapLine(str, getContentWidth() - (overflowHidden ? 0 : 18));
                                g.drawString(s, innerX
                                		+ 2, innerY + textY);

                                // Skips the whitespace after the piece just drawn. Example: with
                                // "hello world", a piece "hello" gives a skip of 6 and leaves
                                // "world" for the next row.
                                int skipped = s.length();
                                while (skipped < str.length() 
                                      && Character.isWhitespace(str.charAt(skipped))
                                ) skipped++;
                                str=str.substring(skipped);
                                       
                                textY += lineHeight;
                        	} while  (str!= null && str.length() > 0);
                        	// to remove one shift
                            textY -= lineHeight;
                        } else g.drawString(str, innerX
                        		+ 2, innerY + textY);
                    }
                }
                
                // The texts of all lines go in as the PDF field value, without the leading line
                // break the painting skips too.
                if (getDocument().isPdfGeneration()) {
                	if (getDocument().isGenerateForms() && !disabled) {
                        String value = "";
                        for (Iterator iter= options.iterator(); iter.hasNext();) {
                	    	value += ((SelectOption) iter.next()).getText();
                	    }
                        value = value.startsWith("\n") ? value.substring(1) : value;
                        ((PD4Device)g).addFormElement(
                                7,
                                new Rectangle(innerX + 1, innerY + 1, 
                                        getBoxWidth()-5,
                                        getBoxHeight()-5),
                                value, fieldName, 
                                false, options, false, readonly, 1);
                	} 
                }
                
				break;
				
			case 8 :
                // paint text selection
                int counter=0;
                for (Iterator iter= options.iterator(); iter.hasNext();) {
                    SelectOption option = (SelectOption) iter.next();
                    if (!option.isSelected()) {
						g.drawString(
								toBidiText(ContentElement.normalizeWhitespace(option.getText(), false, false)),								 
								innerX
								+ 2, 
								innerY
								+ textY);
	            	} else { // option is selected
	            	    // highlight the row and paint the option in white on it
						if (disabled) g.setColor(new Color(191, 215, 237)); // #BFD7ED - for the inactive select with just highlighted option
						else g.setColor(new Color(49, 106, 197)); // #316AC5 - for the active select
						
						// The highlight covers the whole row, starting at the top of the content
						// and offset by the row index times the line height.
						g.fillRect(innerX + 1, innerY + (counter * lineHeight), 
							getContentWidth() - 2, 
							lineHeight);
						
						g.setColor(Color.white);
	            		
	            		g.drawString(
								toBidiText(ContentElement.normalizeWhitespace(option.getText(), false, false)), 								 
	                		innerX
	                		+ 2,				
	                		innerY + textY);

						// Restores the normal text colour after the white text on the highlight.
						if (disabled) g.setColor(Color.lightGray);
						else g.setColor(Color.black);
	            	}
            		counter++;
                    textY += lineHeight;
                }

                if (getDocument().isPdfGeneration()) {
					if (getDocument().isGenerateForms() && !disabled) {
						// A size attribute, defaulting to 4, is passed as the scroll count of the
						// list field; the "multiple" attribute turns on multi-selection.
						int scrollbars = getIntAttribute("size", 4, false);
						String multipleStr = getAttribute("multiple", (String) null, false);
	                    ((PD4Device)g).addFormElement(8, 
	                            new Rectangle(innerX + 1, innerY + 1, 
			                        getBoxWidth() - 6,
			                        getBoxHeight() - 6),
	                            null, fieldName, 
	                            false, options, multipleStr != null, 
	                            readonly, scrollbars);
					}
				}

				break;
			
			case 9 :
				// the interactive PDF field lies over the painted text
				if (getDocument().isPdfGeneration()) {
					if (getDocument().isGenerateForms() && !disabled) {
	                    ((PD4Device)g).addFormElement(9, 
					            new Rectangle(innerX - 1, innerY - 1, 
	                                getBoxWidth() - 2,
	                                getBoxHeight() - 2), 
					                null, fieldName, 
		                            false, options, false, 
		                            readonly, 1);
					}
				}

				// The closed select shows its first selected option. When no option is selected,
				// the fallback below shows the first option.
				boolean textSet = false;
                // show the first selected option
                for (Iterator iter= options.iterator(); iter.hasNext();) {
                    SelectOption option = (SelectOption) iter.next();
                    if (option.isSelected()) {
                    	g.drawString(
								toBidiText(ContentElement.normalizeWhitespace(option.getText(), false, false)),								 
	                		innerX
	                		+ 2,
	                		innerY + textY);
                    	textSet = true;
	                    break;
	            	} 
                }
                if (!textSet) {
                	Iterator iter = options.iterator();
                	if (iter.hasNext()) { 
                		SelectOption option = (SelectOption) iter.next();
                		g.drawString(
								toBidiText(ContentElement.normalizeWhitespace(option.getText(), false, false)),								 
	                		innerX						
	                		+ 2,						
	                		innerY + textY);
                	}
                }

				break;
			}

			// Restores the clip and colour changed for the text so that the arrows and borders are
			// drawn unclipped.
			g.setClip(savedClip);
			g.setColor(oldColor);
		}
		
		// scroll arrows, unless interactive PDF form fields replace them
		if (!overflowHidden && (!getDocument().isPdfGeneration() || !getDocument().isGenerateForms() || disabled)) {
			// An 18 px gutter at the right edge of the content box, behind the arrows.
			g.setColor(new Color(246, 245, 240)); // #F6F5F0

			g.fillRect(innerX + getContentWidth() - 18, 
					innerY, 18, 
					getContentHeight());
			
			if (!disabled) {
				// A single-row select gets only the down arrow, in the bottom corner; list boxes
				// and textareas also get the up arrow at the top.
				if (inputType != 9) {
					// up arrow
					if (arrowUpImage == null) {
						String imagePath = iconPaths[8];
						arrowUpImage = getDocument().getDataCache().getImage("java:"+imagePath, false);
					}
					if (arrowUpImage != null && arrowUpImage.getImage() != null) {
						// The PDF device draws the cached image itself; other graphics draw the
						// underlying AWT image scaled to 17x17.
						if (g instanceof PD4Device) {
							((PD4Device)g).drawImage(arrowUpImage, 
							        innerX + getContentWidth() - 18, innerY, 17, 17);
						} else {
							g.drawImage(arrowUpImage.getImage(), 
								        innerX + getContentWidth() - 18, innerY, 17, 17, null);
						}
					}
				}

				// dn arrow
				if (arrowDownImage == null) {
					String imagePath = iconPaths[9];
					arrowDownImage = getDocument().getDataCache().getImage("java:"+imagePath, false);
				}
				if (arrowDownImage != null && arrowDownImage.getImage() != null) {
					if (g instanceof PD4Device) {
						((PD4Device)g).drawImage(arrowDownImage, 
						        innerX + getContentWidth() - 18, innerY + getContentHeight() - 18, 17, 17);
					} else {
						g.drawImage(arrowDownImage.getImage(), 
								innerX + getContentWidth() - 18, innerY + getContentHeight() - 18, 17, 17, null);
					}
				}
			}				
		}

		// Only the overflow-hidden branch changed the clip outside the text block, so only it
		// restores the saved clip here.
		if (overflowHidden) g.setClip(oldClip);

		// Borders are painted last so that they lie over the background, the text and the gutter.
		paintBorders(innerX, innerY, g, getContentWidth());
	}

	/**
	 * Applies text substitution to the options and to the <code>value</code> attribute of an
	 * input.
	 *
	 * @param parameters application provided substitutions
	 * @param index state captured during rendering
	 */
	public void setVariables(Map parameters, int index) {
	    // Each option keeps its own template text and last key; see applyParameters.
	    for (Iterator iter= options.iterator(); iter.hasNext();) {
	        SelectOption option = (SelectOption) iter.next();
	        option.applyParameters(parameters, index);
	    }

        // before layout an INPUT has not read its value yet: its attribute is substituted, and
        // initFromAttributes keeps the result
        if (originalValue == null) {
            originalValue = value == null && getType() == INPUT ? getAttribute("value", (String) null, false) : value;
        }
        // Each key in parameters replaces its $[key] token. Example: "Total $[n]" with n = "5"
        // becomes "Total 5". A repeated index leaves value as it is.
        if (originalValue != null && index != substitutionState) {
            String text = originalValue;
            for (Iterator iter = parameters.keySet().iterator(); iter.hasNext();) {
                String key = (String) iter.next();
                String val = (String) parameters.get(key);
                text = PdfBaseWriter.replaceToken(text, "$[" + key + "]", val);
            }

            value = text;
            substitutionState = index;
        }
	}

    /**
     * An explicit name attribute takes priority; the id is used as the form field name only when
     * no name was set.
     */
    public void setId(String elementId) {
        super.setId(elementId);
        if (fieldName == null) {
            fieldName = elementId;
        }
    }

    /**
     * Sets inputType, content size and value of an INPUT from its attributes. Hidden inputs still
     * continue so that value is read.
     */
    private void initFromAttributes() {

        // Anchor placeholders collapse to a 1x1 box by default and use inputType 6. They never
        // reach the value or text steps below.
        if (getType() == PD4ML_ANCHOR) {
        	setWidth(getIntAttribute("width", 1, false));
        	setContentHeight(getIntAttribute("height", 1, false));
            inputType = 6;
            return;
        }
        // Type values other than those below, including "text" or a missing type, leave inputType
        // at 0, a plain text field. "button" is compared case-sensitively.
        String type = getAttribute("type", (String) null, false);

        if (type != null) {
            if ("submit".equalsIgnoreCase(type)) {
                inputType = 1;
            } else if ("button".equals(type)) {
                inputType = 1;
            } else if ("reset".equalsIgnoreCase(type)) {
                inputType = 12;
            } else if ("hidden".equalsIgnoreCase(type)) {
                inputType = 2;
            } else if ("password".equalsIgnoreCase(type)) {
                inputType = 5;
            } else if ("radio".equalsIgnoreCase(type)) {
                inputType = 3;
            } else if ("checkbox".equalsIgnoreCase(type)) {
                inputType = 4;
            } else if ("signature".equalsIgnoreCase(type)) {
                inputType = 14;
            }
        }

        // Hidden inputs take up no space at all; they go on below only to read their value.
        if (inputType == 2) {
        	setContentHeight(0);
        	setWidth(0);
            clearMargin();
            clearBorder();
            clearPadding();
        }
        // Radio buttons and checkboxes are sized from width and height, 17 by default, and return
        // without reading value; at paint time their PDF field uses the raw value attribute
        // instead.
        if (inputType == 3 || inputType == 4) {
        	setWidth(getIntAttribute("width", 17, false));
        	setContentHeight(getIntAttribute("height", 17, false));
            clearMargin();
            clearBorder();
            clearPadding();
            return;
        }


        // A value already set, for example by setVariables substituting before layout, is kept
        // instead of being read again from the attribute.
        if (value == null) {
            value = getAttribute("value","", false);
        }

        value = ContentElement.normalizeWhitespace(value, false, false);
        if (value != null && value.length() > 0 ) {
        	// A password is masked with bullets unless it will go into an interactive PDF field,
        	// where the field carries the real value.
        	if (inputType == 5 &&
                (!getDocument().isPdfGeneration() ||
                 !getDocument().isGenerateForms())) {
                // hide password value
        		value = maskedValue();
        	} else {
            	value = toBidiText(value);
            }
        }

        // Hidden fields stop here with value set. They are not given text or a size.
        if (inputType == 2) {
            return;
        }

        // Stores the value as the description only; the value field used for painting is
        // unaffected.
        setValue(value);


		int n = getIntAttribute("width", -1);
        if (n >= 0) {
        	setWidth(n);
        } else {
            switch (inputType) {

                case 0: // Default
                case 14: // signature
                case 5: // password
                    // Example: a 'W' 10 px wide and size 20 give 10 / 2 * (20 + 3) + 6 = 121. Size
                    // is raised to at least 1, and pix / 2 is integer division done first.
                    int size = getIntAttribute("size", 20);
                    int pix = metrics.charWidth('W');
                    size = Math.max(1, size);
                	setWidth(pix / 2 * (size + 3) + 6);
                	break;

                case 1: // button
                case 12: // reset
                    // The four trailing spaces add padding around the caption.
                    n = metrics.stringWidth(value + "    ");
                    if (n >= 0) {
                    	setWidth(n);
                    }
                    break;

                default:
                    break;
            }
        }
        // Without an explicit height, the content height is the line height plus 2.
        n = getIntAttribute("height", -1);
        if (n >= 0) {
        	setContentHeight(n);
        } else {
            int h = getLineHeight();
            if (h >= 0) {
            	setContentHeight(2 + h);
            }
        }
    }


    /**
     * One bullet per character of value, so the mask keeps the length of the text.
     */
    private String maskedValue() {
        String s = "";
        for (int i = 0; i < value.length(); i++) {
            s += "\u2022";
        }
        return s;
    }

    public boolean isRadioOrCheckbox() {
        return (inputType == 3 || inputType == 4);
    }

    /**
     * Hidden, radio, checkbox, signature and anchor inputs are not textual, so getBaseline puts
     * their baseline at the bottom of the box.
     */
    public boolean isTextual() {
        return
            inputType == 5 || inputType == 0 || inputType == 1 || inputType == 12;
    }

    /**
     * Text-only output of an INPUT for the RTF writer. It emits ASCII-art widgets with inline
     * style codes such as \bullet and \b1/\b0 instead of images. Anchors only register their name
     * as a destination.
     */
    private void drawInputTextMode(int x, int y, Graphics graphics, Font font) {
        if (getType() == PD4ML_ANCHOR) {
            String id = getAnchorName();
            if (id != null) {
                ((PdfTableGraphics)graphics).setDestination(id);
                ((PdfTableGraphics)graphics).endDestination(id);
            }
            return;
        }
        // Any checked attribute counts, whatever its value, and marks the box with \bullet for
        // radio or x for checkbox.
        if (isRadioOrCheckbox()) {
            String checked = getAttribute("checked", (String)null, false);
            String out = "";
            if (inputType == 3) { // radio
                out = "(";
                out += (checked != null ? "\\bullet" : " ");
                out += ") ";
            } else if (inputType == 4) { // checkbox
                out = "[";
                out += (checked != null ? "x" : " ");
                out += "] ";
            }
            graphics.setFont(font);
            graphics.drawString(out, x, y);
            return;
        }

        // Submit, button and reset become a bracketed caption wrapped in bold on and off codes.
        if (inputType == 1 || inputType == 12) { // submit and reset
            String out = " \\b1[ " + value;
            out += " ]\\b0 ";
            graphics.setFont(font);
            graphics.drawString(out, x, y);
            return;
        }

        // rest - text fields
        String out = value;
        int size = getIntAttribute("size", -1);
        // An empty field prints as one space, with its padding width capped at 20.
        if (out == null || out.length() == 0) {
            out = " ";
            if (size > 20) {
                size = 20;
            }
        }

        // A password shows one \bullet per character, padded with spaces up to size + 1
        // characters. Example: "abc" with size 5 gives three bullets and three spaces.
        if (inputType == 5) {
            String dot = "\\bullet";
            String s = "";
            int i;
            for (i = 0; i < out.length(); i++) {
                s += dot;
            }
            if (size > 0 ) {
                if (size > i) {
                    for (; i < size+1; i++) {
                        s += " ";
                    }
                }
            }
            out = s;
        } else {
            // Other text fields are padded with spaces to size characters. Example: "ab" with size
            // 5 gives "ab" followed by three spaces.
            if (size > 0 ) {
                int i = out.length();
                if (size > i) {
                    for (; i < size; i++) {
                        out += " ";
                    }
                }
            }
        }
        out = "[" + out + "] ";
        graphics.setFont(font);
        graphics.drawString(out, x, y);
    }

    /**
     * Paints an INPUT control whose content box starts at (boxX, boxY): anchor destinations,
     * radio and checkbox images, buttons and text fields, and their PDF form fields.
     */
    private void paintInput(int boxX, int boxY, Graphics graphics) {
        if (getType() == PD4ML_ANCHOR) {
            if (getDocument().isPdfGeneration()) {
                String id = getAnchorName();
                if (id != null) {
                    // a line above the 1 px box, but not above the document: an anchor in its
                    // first line is kept
                    ((PD4Device)graphics).addDestination(Math.max(0, boxY - getLineHeight()), id);
                    if (getDocument().isGenerateBookmarksFromAnchors()) {
                        // Without a pd4ml-anchor-title attribute, the bookmark is titled with the
                        // anchor name itself.
                        String title = getAttribute("pd4ml-anchor-title", (String)null, false);
                        if (title == null) {
                            title = id;
                        }
                        ((PD4Device)graphics).addBookmark(Math.max(0, boxY - getLineHeight()), id, title);
                    }
                }
            }
            return;
        }

        String disabl =  getAttribute("disabled", (String)null, false);

        // Uses the same rule as paint: present and neither "false" nor "off" means disabled.
        final boolean disabled = disabl != null && ! "false".equalsIgnoreCase(disabl) && ! "off".equalsIgnoreCase(disabl);
        final String checked = getAttribute("checked", (String)null, false);

        boolean readOnly = false;
        String readonly =  getAttribute("readonly", (String)null, false);
        readOnly = readonly != null && ! "false".equalsIgnoreCase(readonly) && ! "off".equalsIgnoreCase(readonly);

        // In PDF form output, radio buttons and checkboxes only register their on and off
        // appearance images here. They do not return, so the field itself is added in the text
        // field branch below.
        if (isRadioOrCheckbox()) {
            String file = "";
            if (inputType == 3) { // radio
                file += "rb-";
            } else if (inputType == 4) { // checkbox
                file += "cb-";
            }

            if (getDocument().isPdfGeneration()
                    &&
                getDocument().isGenerateForms()
                    && ! disabled) {

                if (inputType == 3 || inputType == 4) {
                    // The large icon variants are the checked and unchecked appearances, keyed by
                    // their resource path.
                    String fn  = "/resources/icons/" + file + "on-big.gif";
                    image = getDocument().getDataCache().getImage("java:" + fn, false);
                    if (image != null && image.getImage() != null) {
                        ((PD4Device) graphics).registerImage(image.getImage(), getBoxWidth(), getBoxHeight(), inputType == 3, true,  fn);
                    }

                    fn  = "/resources/icons/" + file + "off-big.gif";
                    image =  getDocument().getDataCache().getImage("java:" + fn, false);
                    if (image != null && image.getImage() != null) {
                        ((PD4Device) graphics).registerImage(image.getImage(), getBoxWidth(), getBoxHeight(), inputType == 3, false,  fn);
                    }
                }

            } else {

                // The file name is built from the kind, the state, PDF size and greyed look.
                // Example: a checked, disabled checkbox on screen gives
                // /resources/icons/cb-on-g.gif.
                if (checked != null) {
                    file += "on";
                } else {
                    file += "off";
                }
                if (getDocument().isPdfGeneration()) {
                    file += "-big";
                }
                if (disabl != null && ! "false".equalsIgnoreCase(disabl) && ! "off".equalsIgnoreCase(disabl)) {
                    file += "-g";
                }
                file = "/resources/icons/" +  file + ".gif";

                // Once loaded, the image is reused on later paints even if the checked or disabled
                // attributes change.
                if (image == null) {
                    image = getDocument().getDataCache().getImage("java:" + file, false);
                }
                if (image != null && image.getImage() != null) {
                    if (graphics instanceof PD4Device) {
                        ((PD4Device) graphics).drawImage(image, boxX, boxY + (inputType == 3 ? 3 : 2), getBoxWidth(), getBoxHeight());
                    } else {
                        graphics.drawImage(image.getImage(), boxX, boxY + (inputType == 3 ? 3 : 2), getBoxWidth(), getBoxHeight(), null);
                    }
                }
                return;
            }
        }

        if (inputType == 1 || inputType == 12) { // submit and reset button

            // The button face is a light fill, a white strip 5 px high at the top, three shaded
            // lines near the bottom and a dark rounded outline.
            graphics.setColor(new Color(0xf8f8f8));
            graphics.fillRoundRect(boxX, boxY, getContentWidth(), getContentHeight(), 5, 5);
            graphics.setColor(Color.white);
            graphics.fillRoundRect(boxX + 1, boxY + 1, getContentWidth() - 1, 5, 5, 5);

            graphics.setColor(new Color(0xD6D0C5));
            graphics.drawLine(boxX + 1, boxY + getContentHeight() - 1, boxX + getContentWidth() - 1, boxY + getContentHeight() - 1);

            graphics.setColor(new Color(0xE2DFD6));
            graphics.drawLine(boxX + 1, boxY + getContentHeight() - 2, boxX + getContentWidth() - 1, boxY + getContentHeight() - 2);

            graphics.setColor(new Color(0xECEBE6));
            graphics.drawLine(boxX , boxY + getContentHeight() - 3, boxX + getContentWidth(), boxY + getContentHeight() - 3);

            graphics.setColor(new Color(0x003C74));
            graphics.drawRoundRect(boxX, boxY, getContentWidth(), getContentHeight(), 5, 5);

            java.util.ArrayList list = null;
            // Submit and button inputs pass the action and method (GET by default) to the form
            // field; reset passes no list.
            if (inputType == 1) {
                list = new ArrayList();
                String target = getAttribute("action", (String)null, false);
                if (target != null) {
                    String strMethod = getAttribute("method", "GET", false);

                    // here goes button action handling
                    list.add(target);
                    list.add(strMethod);

                }
            }

            if (getDocument().isPdfGeneration()
                    && getDocument().isGenerateForms()
                    && ! disabled) {
                ((PD4Device)graphics).addFormElement(
                    inputType,
                    new Rectangle(boxX - 1, boxY - 1, getBoxWidth(), getBoxHeight()),
                    value,
                    fieldName,
                    false,
                    list,
                    false, readOnly, 0);
            }

        } else { // textfield
            // Text, password and signature fields, and radio buttons and checkboxes on the form
            // path, get the normal background and borders.
            paintBackground(boxX, boxY, graphics, getContentWidth(), null, true);
            paintBorders(boxX, boxY, graphics, getContentWidth());

            if (getDocument().isPdfGeneration()
                    && getDocument().isGenerateForms()
                    && ! disabled) {
                String val = value;

                if (inputType == 3 || inputType == 4) { // checkbox and radio button
                    val = getAttribute("value", "", false);
                }


                // Text and password fields are inset 1 px and shrunk by 6x5 px, so the widget sits
                // inside the painted border. Other types use the full outer box shifted by 1 px,
                // but not above the document: a box in its first line is kept.
                if (inputType == 0 || inputType == 5) {
                    ((PD4Device)graphics).addFormElement(
                        inputType,
                        new Rectangle(boxX + 1, boxY + 1, getBoxWidth() - 6, getBoxHeight() - 5),
                        val,
                        fieldName,
                        checked != null,
                        null,
                        false, readOnly, 0);
                } else {
                    ((PD4Device)graphics).addFormElement(
                        inputType,
                        new Rectangle(boxX - 1, Math.max(0, boxY - 1), getBoxWidth(), getBoxHeight()),
                        val,
                        fieldName,
                        checked != null,
                        null,
                        false, readOnly, 0);
                }
            }

        }
        // Drawn text is limited to buttons, reset, text and password fields; signature, radio and
        // checkbox inputs show no text.
        if (value != null &&
            (inputType == 1 || inputType == 12 || inputType == 0 || inputType == 5)) {
            Color color = graphics.getColor();
            Shape oldClip = graphics.getClip();
            graphics.setClip(boxX, boxY, getContentWidth(), getContentHeight());

            if (disabled) {
                graphics.setColor(Color.lightGray);
            } else {
                graphics.setColor(Color.black);
            }

            if (getDocument().isPdfGeneration()) {
                ((PD4Device)graphics).setFont(metrics);
            } else {
                Font font = metrics.getFont();
                int fontStyle = 0;
                if (metrics.isBold()) {
                    fontStyle |= Font.BOLD;
                }
                if (metrics.isItalic()) {
                    fontStyle |= Font.ITALIC;
                }
                graphics.setFont(font.deriveFont(fontStyle));
            }

            String txt = value;
            // Masked again from the current value, which also hides a password that was kept
            // unmasked for PDF form output.
            if (inputType == 5) {
                txt = maskedValue();
            }
            // Buttons get two leading spaces, half of the four spaces added to their width, so the
            // caption sits near the middle.
            txt = (inputType == 1 || inputType == 12 ?"  ":"") + txt;

            // Uses the same vertical centring as getBaseline, measured from the content top
            // because boxY is already inside padding and border.
            int textY = boxY + (metrics.getAscent() + (int)(getFontSize() * 1.17)) / 2;
            int textX;
            if (inputType == 1 || inputType == 12) {
            	textX = boxX;
            } else {
                textX = boxX + 2;
            }

          	String align = getAttribute("text-align", (String)null, false);
          	// Example: a content width of 100 and text 40 wide put right-aligned text at boxX + 60
          	// and centred text at boxX + 30.
          	if ("right".equalsIgnoreCase(align)) {
              	int strWidth = metrics.stringWidth(txt);
              	textX = boxX + getContentWidth() - strWidth;
            } else if ("center".equalsIgnoreCase(align)) {
                int strWidth = metrics.stringWidth(txt);
                textX = boxX + (getContentWidth() - strWidth)/2;
            }

            // The PDF device encodes the text for the current font itself.
            graphics.drawString(txt, textX, textY);

            graphics.setClip(oldClip);
            graphics.setColor(color);
        }
    }

	/**
	 * The floor of 10 keeps an empty select from collapsing to the gutter width alone.
	 */
	private int maxOptionWidth() {
		int maxWidth = 10;
        for (Iterator iter= options.iterator(); iter.hasNext();) {
            SelectOption option = (SelectOption) iter.next();
			maxWidth = Math.max(maxWidth, metrics.stringWidth(option.getText()));
        }
        return maxWidth;
	}

	/**
	 * Only the description shown by toString and computeDimensions is changed, not the value
	 * painted or sent to the form.
	 */
	public void setValue(String value) {
		description = value;
	}

	public void addOption(String text, String value, String selected, DomNode node) {
		// Each textarea call adds a separate line entry, including the "\n" entries that paint
		// treats as line breaks.
		if (getType()==TEXTAREA) {
			SelectOption option = new SelectOption(text, value, false, null);
			options.add(option);
		} else {
			boolean seltext = false;
			if (selected!=null) seltext = true;
			SelectOption same = null;
	        // Text that arrives in several pieces from the same option node is joined into one
	        // option. Only the first piece sets whether it is selected, and empty pieces are not
	        // appended.
	        for (Iterator iter = options.iterator(); iter.hasNext();) {
	            SelectOption option = (SelectOption) iter.next();
	            if (option.getOwner() == node) same = option;
	        }
	        if (same == null) {
				SelectOption option = new SelectOption(text, value, seltext, node);
				options.add(option);
	        } else {
	        	if (!"".equals(text)) same.appendText(text);
	        }
		}
	}
	
	/**
	 * An explicit width attribute of an INPUT is resolved against the available width, so
	 * percentages work. A negative result is ignored.
	 */
	public void layout(RenderContext context, int level) {
		if (getType() == INPUT && getRawStyle("width") != null) {
			// The width is resolved against the available context width, so a percentage width
			// follows the layout width.
			int width = getIntAttributeClamped("width", context.getWidth(), -1);
			if (width >= 0) {
				setWidth(width);
			}
		}
	}

	/**
	 * Turns logical text into visual order for the element's direction. Null or empty text, or a
	 * document with Arabic conversion disabled, gets the text back unchanged.
	 */
	private String toBidiText(String s) {
		if (s!= null && s.length()>=1 && !getDocument().disableArabicConversion()) {
			BidiConverter converter = new BidiConverter(s, isRtl());
			return converter.getVisualString();
		} 
		return s;
	}
	
	
	
		
	/**
	 * One select option or textarea line: display text, submitted value, selected flag and the DOM
	 * node that produced it.
	 */
	static public class SelectOption {
		/**
		 * renderedText keeps the text before any substitution, taken on the first applyParameters
		 * call.
		 */
		private String text, renderedText;
		private String value;
		private DomNode owner;
		private boolean selected;
		/**
		 * Key of the last substitution applied; -1 means none yet.
		 */
		private int appliedKey = -1;
        /**
         * Set when no value was given, so the value then follows the text through appends and
         * substitutions.
         */
        private boolean valueFromText = false;
	
		public SelectOption(String text, String value, boolean selected, DomNode owner) {
			this.text = text;
			this.value = value;
			this.selected = selected;
			this.owner = owner;
			if (text==null) this.text = "";
			if (value==null) {
				valueFromText = true;
				this.value = text;
			}
		}

		/**
		 * Pieces are joined with one space.
		 */
		public void appendText(String text) {
		    if (this.text == null) this.text = text;
		    else this.text += " " + text;
			if (valueFromText) {
				this.value = this.text;
			}
		}

		/**
		 * Example: "Hi $[name]" with name = "Ann" and key 1 becomes "Hi Ann". Calling again with
		 * key 1 changes nothing; key 2 starts again from "Hi $[name]".
		 */
		public void applyParameters(Map parameters, int key) {
		    if (renderedText == null) {
		        renderedText = text;
		    }
		    if (key != appliedKey) {
		        String oldText = renderedText;
		        for (Iterator iter= parameters.keySet().iterator(); iter.hasNext();) {
		            String paramName = (String) iter.next();
		            String paramValue = (String) parameters.get(paramName);
		            oldText = PdfBaseWriter.replaceToken(oldText, "$["+paramName+"]", paramValue);
		        }
			    text = oldText;
				appliedKey = key;
		    }
			if (valueFromText) {
				this.value = this.text;
			}
		}
		
		/**
		 * Compared by identity in addOption to find the option that later text pieces belong to.
		 */
		public DomNode getOwner() {
			return owner;
		}
	
		public String getText() {
			return text;
		}

		public String getValue() {
			return value; 
		}
	
		public boolean isSelected() {
			return selected;
		}
	}
	

}
