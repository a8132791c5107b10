package com.obroto.inoreader.inotypes;

/**
 * One condition of a rule or filter. An id of "" or "0" marks a condition not saved yet.
 * inputError holds the validation message shown next to it.
 */
public class InoRuleCondition {

    public InoRuleCondition() {
        // An id of "" marks the new condition as not saved yet.
        id="";
        matchField="";
        matchType="";
        matchText="";
        inputError="";
    }

    public InoRuleCondition(InoRuleCondition src) {
        // Every field is an immutable String, so copying references gives an independent copy.
        id=src.id;
        matchField=src.matchField;
        matchType=src.matchType;
        matchText=src.matchText;
        inputError=src.inputError;
    }

    public String id;
    public String matchField;
    public String matchType;
    public String matchText;
    public String inputError;
}
