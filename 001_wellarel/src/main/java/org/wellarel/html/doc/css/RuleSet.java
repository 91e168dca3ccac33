package org.wellarel.html.doc.css;

import java.util.HashMap;

import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SelectorList;

/**
 * RuleSet contains CSS Selector and all the declarations for that selector.
 *
 */
public class RuleSet extends CssConstants {
  
  /**
   * Empty when the rule set comes from a SelectorList; the copy constructor sets it instead.
   */
  public SelectorList selectorList = null;
  public Selector selector = null;
  public Declaration[] declarations = null;
  public int declarationCount = 0;
  
  /**
   * Create new RuleSet based on SelectorList.
   * @param selectorList
   */
  public RuleSet(SelectorList selectorList) {
    this.selectorList = selectorList;
    this.declarations = new Declaration[10];
  }
  
  /**
   * Create new RuleSet based on Selector.
   * The declarations are copied from another ruleSet.
   * @param selector
   * @param ruleSet
   */
  public RuleSet(Selector selector, RuleSet ruleSet, double scale) {
    this.selector = selector;
    if (ruleSet != null) {
      // The copy gets an array sized exactly to the source's declarationCount. Without a source,
      // the default capacity of 10 is used.
      this.declarations = new Declaration[ruleSet.declarationCount];
      copyDeclarations(ruleSet, scale);
    } else {
      declarations = new Declaration[10];
    }
  }
  
  /**
   * Copy the declarations from the given ruleSet into this.
   * @param ruleSet
   */
  public void copyDeclarations(RuleSet ruleSet, double scale) {
    if (ruleSet == null) return;
    // Only the first declarationCount slots are read and null slots are skipped. Each copy goes
    // through DeclarationFactory with the given scale.
    for (int i=0; i<ruleSet.declarationCount; i++) {
      if (ruleSet.declarations[i] != null) {
        DeclarationFactory.copyDeclaration(ruleSet.declarations[i], this, scale);
      }
    }
  }
  
  
  /**
   * Returns map of declarations names to values 
   * @param map to be used. If null then new will be created
   * @return the filled map, or the given map if there are no declarations
   */
  public HashMap toMap(HashMap map) {
    // With no declarations the given map is returned unchanged, which is null when null was
    // passed.
    if (this.declarationCount <=0) return map;
    HashMap mp = map;
    if (mp == null) mp=new HashMap(this.declarationCount); 
    for (int i=0; i<this.declarationCount; i++) {
      // Assumes every slot below declarationCount holds a declaration. If a name repeats, the
      // later value wins.
      mp.put(this.declarations[i].name, this.declarations[i].value);
    }
    return mp;
  }
  
  /**
   * Report state of this ruleSet.
   * @see java.lang.Object#toString()
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(selector).append(" {\n");
    for (int i=0; i<declarationCount; i++) {
      Declaration declaration = declarations[i];
      if (declaration != null) {
        sb.append(declaration.toString());
      }
    }
    sb.append("}\n");
    return sb.toString();
  }
  
  /**
   * Holder for a single declaration: name, value pair.
   */
  public static class Declaration {
    public String name = null;
    public Object value = null;
    public boolean important = false;
    public Declaration(String name, Object value, boolean important) {
      // Names are stored lower-case, so a null name throws NullPointerException here.
      this.name = name.toLowerCase();
      this.value = value;
      this.important = important;
    }
    
    public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("\t");
      sb.append(name);
      sb.append(": ").append(value);
      if (important) sb.append(" ! important");
      sb.append("\n");
      return sb.toString();
    }

  }  // end of Declaration
}
