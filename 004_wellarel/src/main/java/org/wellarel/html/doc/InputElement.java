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
import org.wellarel.pd4ml.pdf.PagedGraphics;
import org.wellarel.pd4ml.pdf.StringUtil;
import org.wellarel.pd4ml.pdf.TextGraphics;

/**
 * Renders TEXTAREA and SELECT form controls.
 */
public class InputElement extends Element2 {

	/**
	 * Never set to true in this class, so each getBoxWidth, getBoxHeight, getBaseline and paint
	 * call runs computeDimensions again.
	 */
	private boolean dimensionsComputed = false;
	
	// control kind: 7 textarea, 8 multi-row select, 9 single-row select
	private int inputType;

	// select options; for a textarea, its text lines
	private List options = new ArrayList();
	/**
	 * Runs as a field initializer, before this class's constructor body but after the superclass
	 * constructor has stored the attributes.
	 */
	private String fieldName = getAttribute("name", (String) null, false);

	private CachedImage arrowUpImage, arrowDownImage;
	
	/**
	 * Classpath resources, loaded through the data cache with a "java:" prefix; index 0 is the up
	 * arrow and index 1 the down arrow.
	 */
	public static final String iconPaths[] = {
		"/resources/icons/arrow-up.gif",
		"/resources/icons/arrow-dn.gif"
	};
	
	public InputElement(DomNode node, HashMap attrs, ElementType elementType, Document document, StyleBox cascadedStyles) {
		super(node, attrs, elementType, document, cascadedStyles);
	}

	public String toString() {
		return "InputElement("+getElementType()+") "+
			description;
	}

	public int getBoxHeight() {
		if (!dimensionsComputed)
			computeDimensions();
		return getContentHeight() +
			getPaddingTop() + getPaddingBottom() +
			getBorderTop() + getBorderBottom();
	}

	public int getBoxWidth() {
		if (!dimensionsComputed)
			computeDimensions();
		return getContentWidth() +
			getPaddingLeft() + getPaddingRight() +
			getBorderLeft() + getBorderRight();
	}

	public int getBaseline() {
		if (!dimensionsComputed)
			computeDimensions();
		return getPaddingTop() + getBorderTop() + getContentHeight() 
			- fontMetrics.getDescent();
	}

	private void computeDimensions() {
		resolveFontSize();
		
		// A SELECT with size 0 or negative gets no kind here, so inputType keeps its previous
		// value (0 on the first pass) and no width or height case applies.
		if (getElementType() == TagRegistry.TEXTAREA) inputType = 7;
		else if (getElementType() == TagRegistry.SELECT) {
			int size = getIntAttribute("size", 1, false);
			if (size == 1) inputType = 9;
			else if (size > 1) inputType = 8; 
		}

		// Concatenates every option's text with no separator, so "a" and "b" give the value "ab".
		String optionsString = "";
		for (Iterator iter= options.iterator(); iter.hasNext();) {
			SelectOption option = (SelectOption) iter.next();
			optionsString += option.getText();
		}
		setValue(optionsString);
		
		// find and set box width
		int width = getIntAttribute("width", -1);
		if (width >= 0) {
			setBoxWidth(width);
		} else {
			switch (inputType) {
			case 7:
				// Hidden overflow drops the scroll-arrow column, so the box is 17 units narrower.
				boolean overflowHidden = false;
				if (getElementType() == TagRegistry.TEXTAREA) 
					overflowHidden = "hidden".equalsIgnoreCase(getAttribute("overflow", "visible", false));
				int cols = getIntAttribute("cols", 20);
				// Width is cols widths of "W", plus a 17-wide arrow column unless hidden, plus 5;
				// for example a W of 8 and 20 cols give 160 + 17 + 5 = 182.
				setBoxWidth((int) (fontMetrics.measure("W") * cols)  
						+ (overflowHidden ? 0 : 17) 
						+ 5 );
				break;
			case 9:
			case 8:
				// maxOptionWidth never returns less than 10, so an empty select is still 32 wide.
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
				// Rows times line height plus 2, never under 38; for example 2 rows at 15 give 32,
				// which is raised to 38.
				setBoxHeight(Math.max(38, lineHeight * getIntAttribute("rows", 2, false) + 2));
				break;
			case 8:
				setBoxHeight(Math.max(38, lineHeight * getIntAttribute("size", 1, false) + 2));
				break;
			case 9:
				// A single-row select has a fixed height whatever its font size.
				setBoxHeight(19);
				break;
			}
		}

		setLayoutComputed(this, true);
	}

	/**
	 * Plain-text output marks a textarea as "[line\line line] ", and a select as "[ a\line  b ] "
	 * with "*" in front of each selected option.
	 */
	public void drawTextMode(int x, int y, Rectangle clipRect, Graphics g) {
		Font font = new Font("Courier New", Font.PLAIN, resolveFontSize());
		String s = "";
		switch (inputType) {
		case 7 :
			s = "[";
			
            for (Iterator iter= options.iterator(); iter.hasNext();) {
                SelectOption option = (SelectOption) iter.next();
                String ss = TextUtil.normalizeWhitespace(option.getText(), false, false);
                
                // Lone newline entries split lines in the textarea and add no text of their own
                // here.
                if (!"\n".equals(option.getText())) {
                	s += ss + "\\line";
                }
            }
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
            for (Iterator iter= options.iterator(); iter.hasNext();) {
                SelectOption option = (SelectOption) iter.next();
                String ss = TextUtil.normalizeWhitespace(option.getText(), false, false);
                
                if (option.isSelected()) {
                    // The first option replaces the opening "[ " with "[*" so a selected marker
                    // keeps the same column width.
                    if (first) {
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
		if (isDisplayNone()) return;

		if (!dimensionsComputed)
			computeDimensions();
		
		if (g instanceof TextGraphics) {
			drawTextMode(x, y, clipRect, g);
			return;
		} 
		
		paintBackground(y, clipRect, g, 0);
		
        
        // A page-break-inside of "avoid" on a paged device moves the whole control to the next
        // page when it does not fit; nothing is painted on the current page.
        boolean mustBreak = g instanceof PagedGraphics && getContentHeight() > 0
            && "avoid".equalsIgnoreCase(getAttribute("page-break-inside", "auto", false));
        if (mustBreak &&
            !((PagedGraphics) g).fitsTheCurrentPage(y + getOffsetY(), getContentHeight())) {
            ((PagedGraphics) g).pageBreak(y + getOffsetY());
            return;
        } 
		
		// The offsets are computed once, on the first paint, and are kept after that.
		if (getOffsetX() <= 0) {
			setOffsetX(getPaddingLeft() + getBorderLeft());
			setOffsetY(getPaddingTop() + getBorderTop());
		}
		int contentX=x+getOffsetX();
		int contentY=y+getOffsetY();
		
		int innerX = contentX + getInsetLeft();
		int innerY = contentY + getInsetTop();
	
		if (getPositionType() == 1) {
			/*
			 * for absolute positioned tags client and page coords should be used
			 */
			innerX = toAbsoluteX(innerX);
			innerY = toAbsoluteY(innerY);
		}
		
		// check overflow
		Shape oldClip = g.getClip();
		boolean overflowHidden = false;
		if (getElementType() == TagRegistry.TEXTAREA) {
			if ("hidden".equalsIgnoreCase(getAttribute("overflow", "visible", false))) {
				g.setClip(innerX, innerY, getContentWidth(), getContentHeight());
				overflowHidden = true;
			}
		}

		paintFrame(innerX, innerY, g, getContentWidth(), null, true);
		int lineHeight=getLineHeight();
		// text baseline within the first row
		int textY = (getLineHeight() - baseline + 1) / 2 + baseline - 2; 
		
		boolean disabled = false;
		String disabledStr = getAttribute("disabled", (String)null, false);
		// Any value other than "false" or "off", including an empty string, counts as disabled;
		// readonly below follows the same rule.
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
			Shape oldClip2 = g.getClip();
			g.setClip(innerX, innerY, getContentWidth(), getContentHeight());
			if (disabled) g.setColor(Color.lightGray);
			else g.setColor(Color.black);
			
			// set text font name, size and style
			if (getDocument().isPdfGeneration()) {
				((PD4Device)g).setFont(fontMetrics);
			} else {
				Font font = fontMetrics.getFont();
				int style = Font.PLAIN;
				if (fontMetrics.isBold()) style |= Font.BOLD;
				if (fontMetrics.isItalic()) style |= Font.ITALIC; 
				g.setFont(font.deriveFont(style));
			}
			
			switch (inputType) {
			case 7 :
				boolean wrap = true;
				String wrapAttr = getAttribute("wrap", "soft", false);
				// Only soft, hard, virtual and physical wrap lines; any other value, such as
				// "off", draws each line on one row.
				if (!"soft".equalsIgnoreCase(wrapAttr)
					&& !"hard".equalsIgnoreCase(wrapAttr)
					&& !"virtual".equalsIgnoreCase(wrapAttr)
					&& !"physical".equalsIgnoreCase(wrapAttr)
				) wrap = false; // wrap = off
				
                boolean first=true;
                for (Iterator iter= options.iterator(); iter.hasNext();) {
                    SelectOption option = (SelectOption) iter.next();
                    String s = TextUtil.normalizeWhitespace(option.getText(), wrap, false);
                    if ("\n".equals(option.getText())) {
                        // The first newline is skipped so that a leading line break does not push
                        // the text down by one row.
                        if (first) first = false;
                        else textY += lineHeight;
                    } else {
                    	first = false;
                    	String str = toBidiText(s);
                    	
                        // Wraps only when bidi conversion left the text unchanged; converted
                        // right-to-left text is drawn unwrapped on one row.
                        if (wrap && str!=null && str.equals(s)) {
                        	do {
                            	// Keeps the 18-unit arrow column free unless overflow is hidden.
                            	s = fontMetrics.wrapLine(str, getContentWidth() - (overflowHidden ? 0 : 18));
                                g.drawString(s, innerX
                                		+ 2, innerY + textY);

                                int skipped = s.length();
                                // Skips the whitespace left at the break so the next row does not
                                // start with a space.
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
                
                // Only the first entry's text goes in as the PDF field value.
                if (getDocument().isPdfGeneration()) {
                	if (getDocument().isGenerateForms() && !disabled) {
                        String value = "";
                	    if (options!=null && !options.isEmpty()) {
                	    	value = ((SelectOption) options.get(0)).getText();
                	    }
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
								toBidiText(TextUtil.normalizeWhitespace(option.getText(), false, false)),								 
								innerX
								+ 2, 
								innerY
								+ textY);
	            	} else { // option is selected
	            	    // highlight the row and paint the option in white on it
						if (disabled) g.setColor(new Color(191, 215, 237)); // #BFD7ED - for the inactive select with just highlighted option
						else g.setColor(new Color(49, 106, 197)); // #316AC5 - for the active select
						
						g.fillRect(innerX + 1, innerY + (counter * lineHeight), 
							getContentWidth() - 2, 
							lineHeight);
						
						g.setColor(Color.white);
	            		
	            		g.drawString(
								toBidiText(TextUtil.normalizeWhitespace(option.getText(), false, false)), 								 
	                		innerX
	                		+ 2,				
	                		innerY + textY);

						if (disabled) g.setColor(Color.lightGray);
						else g.setColor(Color.black);
	            	}
            		counter++;
                    textY += lineHeight;
                }

                if (getDocument().isPdfGeneration()) {
					if (getDocument().isGenerateForms() && !disabled) {
						// A size attribute is not required for this kind of control, so 4 is used
						// as the row count when it is absent.
						int scrollbars = getIntAttribute("size", 4, false);
						String multipleStr = getAttribute("multiple", "false", false);
	                    ((PD4Device)g).addFormElement(8, 
	                            new Rectangle(innerX + 1, innerY + 1, 
			                        getBoxWidth() - 6,
			                        getBoxHeight() - 6),
	                            null, fieldName, 
	                            false, options, "true".equalsIgnoreCase(multipleStr), 
	                            readonly, scrollbars);
					}
				}

				break;
			
			case 9 :
				// an interactive PDF field replaces the painted text
				if (getDocument().isPdfGeneration()) {
					if (getDocument().isGenerateForms() && !disabled) {
	                    ((PD4Device)g).addFormElement(9, 
					            new Rectangle(innerX - 1, innerY - 1, 
	                                getBoxWidth() - 2,
	                                getBoxHeight() - 2), 
					                null, fieldName, 
		                            false, options, false, 
		                            readonly, 1);
	                    // Leaves the switch without drawing the option text, because the
	                    // interactive field shows it.
	                    break;
					}
				}

				boolean textSet = false;
                // show the first selected option
                for (Iterator iter= options.iterator(); iter.hasNext();) {
                    SelectOption option = (SelectOption) iter.next();
                    if (option.isSelected()) {
                    	g.drawString(
								toBidiText(TextUtil.normalizeWhitespace(option.getText(), false, false)),								 
	                		innerX
	                		+ 2,
	                		innerY + textY);
                    	textSet = true;
	                    break;
	            	} 
                }
                // When no option is selected, the first option is shown, as a browser would show
                // it.
                if (!textSet) {
                	Iterator iter = options.iterator();
                	if (iter.hasNext()) { 
                		SelectOption option = (SelectOption) iter.next();
                		g.drawString(
								toBidiText(TextUtil.normalizeWhitespace(option.getText(), false, false)),								 
	                		innerX						
	                		+ 2,						
	                		innerY + textY);
                	}
                }

				break;
			}

			g.setClip(oldClip2);
			g.setColor(oldColor);
		}
		
		// scroll arrows, unless interactive PDF form fields replace them
		if (!overflowHidden && (!getDocument().isPdfGeneration() || !getDocument().isGenerateForms() || disabled)) {
			g.setColor(new Color(246, 245, 240)); // #F6F5F0

			g.fillRect(innerX + getContentWidth() - 18, 
					innerY, 18, 
					getContentHeight());
			
			if (!disabled) {
				// A single-row select shows only the down arrow.
				if (inputType != 9) {
					// up arrow
					if (arrowUpImage == null) {
						String imagePath = iconPaths[0];
						// Loaded on first use and then kept in the field, so the cache is asked
						// only once per element.
						arrowUpImage = getDocument().getDataCache().getImage("java:"+imagePath, false);
					}
					if (arrowUpImage != null && arrowUpImage.getImage() != null) {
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
					String imagePath = iconPaths[1];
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

		if (overflowHidden) g.setClip(oldClip);

		paintOutline(innerX, innerY, g, getContentWidth());
	}

	public void substituteVariables(Map parameters, int index) {
	    for (Iterator iter= options.iterator(); iter.hasNext();) {
	        SelectOption option = (SelectOption) iter.next();
	        option.applyParameters(parameters, index);
	    }
	}

	private int maxOptionWidth() {
		int maxWidth = 10;
        for (Iterator iter= options.iterator(); iter.hasNext();) {
            SelectOption option = (SelectOption) iter.next();
			maxWidth = Math.max(maxWidth, fontMetrics.stringWidth(option.getText()));
        }
        return maxWidth;
	}

	public void addOption(String text, String value, String selected, DomNode node) {
		if (getElementType()==TagRegistry.TEXTAREA) {
			SelectOption option = new SelectOption(text, value, false, null);
			options.add(option);
		} else {
			boolean seltext = false;
			if (selected!=null) seltext = true;
			SelectOption same = null;
	        for (Iterator iter = options.iterator(); iter.hasNext();) {
	            SelectOption option = (SelectOption) iter.next();
	            // The last option owned by the same node wins; further text for that node is added
	            // to it, not made into a new option.
	            if (option.getOwner() == node) same = option;
	        }
	        if (same == null) {
				SelectOption option = new SelectOption(text, value, seltext, node);
				options.add(option);
	        } else {
	        	// An empty string adds nothing, so no lone space separator is added.
	        	if (!"".equals(text)) same.appendText(text);
	        }
		}
	}
	
	public void onPrepare(RenderContext context, int level) {
		// nothing to do here
	}

	private String toBidiText(String s) {
		// Null and empty strings, and documents with Arabic conversion turned off, come back
		// unchanged.
		if (s!= null && s.length()>=1 && !getDocument().disableArabicConversion()) {
			BidiConverter converter = new BidiConverter(s, getDirection());
			return converter.convert();
		} 
		return s;
	}
	
	
	
		
	/**
	 * One select option, or one textarea line; text holds the current text with parameters
	 * applied, and renderedText holds the text before any substitution.
	 */
	static public class SelectOption {
		private String text, renderedText;
		private String value;
		private DomNode owner;
		private boolean selected;
		private int appliedKey = -1;
        private boolean valueFromText = false;
	
		public SelectOption(String text, String value, boolean selected, DomNode owner) {
			this.text = text;
			this.value = value;
			this.selected = selected;
			this.owner = owner;
			if (text==null) this.text = "";
			// With no explicit value, the value follows the text and is updated on every append or
			// substitution.
			if (value==null) {
				valueFromText = true;
				this.value = text;
			}
		}

		public void appendText(String text) {
		    if (this.text == null) this.text = text;
		    else this.text += " " + text;
			if (valueFromText) {
				this.value = this.text;
			}
		}

		public void applyParameters(Map parameters, int key) {
		    // The first call keeps the text as it is before substitution, so later calls with a
		    // new key always start from the template.
		    if (renderedText == null) {
		        renderedText = text;
		    }
		    // Substitution runs once per key, and each "$[name]" is replaced by its parameter
		    // value; repeating the same key leaves the text as it is.
		    if (key != appliedKey) {
		        String oldText = renderedText;
		        for (Iterator iter= parameters.keySet().iterator(); iter.hasNext();) {
		            String paramName = (String) iter.next();
		            String paramValue = (String) parameters.get(paramName);
		            oldText = StringUtil.replace(oldText, "$["+paramName+"]", paramValue);
		        }
			    text = oldText;
				appliedKey = key;
		    }
			if (valueFromText) {
				this.value = this.text;
			}
		}
		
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
