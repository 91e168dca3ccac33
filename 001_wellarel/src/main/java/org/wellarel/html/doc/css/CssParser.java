/*
 * Parses CSS text with a SAC parser and turns the parser's callbacks into RuleSet and ImportRule
 * objects. Each parse method installs a fresh StyleSheetHandler on the one shared parser and lets
 * the parser drive the handler's callbacks. It then reads what the handler collected. The handler
 * builds one RuleSet per selector block and feeds each property into it through DeclarationFactory
 * with the constructor's scale. It drops rules inside @media blocks whose media the setMedia flags
 * do not accept.
 */
package org.wellarel.html.doc.css;

import com.steadystate.css.parser.SACParser;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.DocumentHandler;
import org.w3c.css.sac.InputSource;
import org.w3c.css.sac.LexicalUnit;
import org.w3c.css.sac.Parser;
import org.w3c.css.sac.SACMediaList;
import org.w3c.css.sac.SelectorList;

/**
 * Manage the SAC CSS parser.
 * 
 * <p>A simple CSS example:
 * <pre>
 *   StringReader sr=new StringReader("h1{background:#000} p{color:blue}");
 *   List l = parser.parseRules(new InputSource(sr)); 
 * </pre>
 *
 * @see org.w3c.css.sac.InputSource 
 * @see org.w3c.css.sac.DocumentHandler
 *  */
public class CssParser {
  
  private Parser parser = null;
  /**
   * Passed unchanged to DeclarationFactory for every declaration; the constructor always
   * overwrites the -1 default.
   */
  private double scale = -1;
  
  private boolean printMedia = false;
  private boolean screenMedia = true;
  
  /**
   * Construct the CssParser 
   */
  public CssParser(double scale) {
    this.scale = scale;
    try {
      parser = new SACParser();
    } catch(Exception e) {
      System.err.println (e.getMessage());
    }
  }
  
  /**
   * Parse a whole style sheet.
   * @param inputSource
   * @return List of RuleSet and ImportRule objects
   * @throws IOException
   */
  public List parseRules(InputSource inputSource) throws IOException {
    // A new handler per call keeps earlier results out of this list; because its handler is set on
    // the shared parser, one parse must finish before another starts.
    StyleSheetHandler s=new StyleSheetHandler();
    parser.setDocumentHandler(s);
    parser.parseStyleSheet(inputSource);  // populates the handler
    // Rule sets and @import entries come back in the order the parser reported them.
    return s.getResults();
  }
  
  /**
   * @param inputSource
   * @return RuleSet which is result of parsing given InputSource 
   * @throws IOException
   */
  public RuleSet parseDeclarations(InputSource inputSource) throws IOException {
    // The RuleSet is handed to the handler up front because a bare declaration block has no
    // selector event; for "color:red; font-size:12px" both properties land in this one
    // selector-less set.
    RuleSet ruleSet = new RuleSet(null);
    StyleSheetHandler s=new StyleSheetHandler(ruleSet);
    parser.setDocumentHandler(s);
    parser.parseStyleDeclaration(inputSource);
    return ruleSet;
  }
  
  /**
   * Returns the raw lexical unit chain; nothing goes through DeclarationFactory or the scale here.
   */
  public LexicalUnit parseValue(String value) throws IOException {
    InputSource source = new InputSource(new StringReader(value));
    return parser.parsePropertyValue(source);
  }
  
  /**
   * Set media style to conform: print, screen or all others
   * @param screen
   * @param print
   */
  public void setMedia(boolean screen, boolean print) {
    screenMedia = screen;
    printMedia = print;
  }
  
  /**
   * The StyleSheethandler is the SAC event handler. 
   */
  class StyleSheetHandler implements DocumentHandler {
    
    private boolean inMedia = true;

    /**
     * The set being filled: the preset one in declaration mode, otherwise the current selector
     * block, and null between blocks.
     */
    private RuleSet rule = null;
    private List results = null;

    public StyleSheetHandler(RuleSet ruleSet) {
      results = new ArrayList();
      rule = ruleSet;
    }
    
    public StyleSheetHandler() {
      results = new ArrayList();
    }

    public List getResults() {
      return results;
    }

    public void startDocument(InputSource inputSource) throws CSSException {
    }

    /**
     * In parseRules this is null because endSelector clears it, so only declaration mode adds
     * anything here.
     */
    public void endDocument(InputSource inputSource) throws CSSException {
      // in case we parsed a ruleSet (style for a tag)
      if (rule != null) {
        results.add(rule);
      }
    }

    public void comment(String text) throws CSSException {
    }

    public void ignorableAtRule(String atRule) throws CSSException {
    }

    public void namespaceDeclaration(String prefix, String uri) throws CSSException {
    }

    public void importStyle(String uri, SACMediaList media, String defaultNamespaceURI) throws CSSException {
      // Only the URL is kept; the @import media list is ignored.
      results.add(new ImportRule(uri));
    }

    public void startMedia(SACMediaList media) throws CSSException {
      inMedia = false;
      for (int i=0; i < media.getLength(); i++) {
        String item = media.item(i);
        if ((screenMedia && item.equalsIgnoreCase("screen")) || 
            (printMedia && item.equalsIgnoreCase("print")) || 
            item.equalsIgnoreCase("all") || 
            item.equalsIgnoreCase("pdf")) {
          inMedia = true;
          break;
        }
      }
    }

    public void endMedia(SACMediaList media) throws CSSException {
      inMedia = true;
    }

    public void startPage(String name, String pseudo_page) throws CSSException {
    }

    public void endPage(String name, String pseudo_page) throws CSSException {
    }

    public void startFontFace() throws CSSException {
    }

    public void endFontFace() throws CSSException {
    }

    public void startSelector(SelectorList selectorList) throws CSSException {
      // Inside a rejected @media block no set is created, so the following properties are dropped
      // too.
      if (!inMedia) return;
      
      rule = new RuleSet(selectorList);
    }

    public void endSelector(SelectorList selectorList) throws CSSException {
      if (!inMedia) return;
      
      results.add(rule);
      // Clearing it makes properties outside any selector block, such as those in @page or
      // @font-face, find no rule and be ignored.
      rule = null;    
    }

    public void property(String name, LexicalUnit value, boolean important) throws CSSException {
      if (!inMedia) return;
      
      if (rule != null) {
        // Names are lowercased so that "COLOR" and "color" reach DeclarationFactory as the same
        // property.
        DeclarationFactory.addDeclaration(name.toLowerCase(), value, important, rule, scale);
      }
    }
  }  
  
  public static class ImportRule {
    public String url = null;
    public ImportRule(String url) {
      this.url = url;
    }
  }
  
}
