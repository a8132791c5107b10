package com.obroto.inoreader.inotypes;

/**
 * One action of a rule. An id of "" or "0" marks an action not saved yet. addParams holds a new
 * tag name typed by the user, and inputError the validation message shown next to it.
 */
public class InoRuleAction {

    /**
     * Every field starts "", so a new action counts as not saved yet.
     */
    public InoRuleAction() {
        id="";
        type="";
        params="";
        addParams="";
        inputError="";
    }

    public InoRuleAction(InoRuleAction src) {
        // Every field is an immutable String, so copying references gives an independent copy.
        id=src.id;
        type=src.type;
        params=src.params;
        addParams=src.addParams;
        inputError=src.inputError;
    }

    public String id;
    public String type;
    public String params;
    public String addParams;
    public String inputError;
}
