package com.obroto.inoreader.inotypes;

import java.util.Vector;

/**
 * A rule or filter with its conditions and actions. The copy constructor makes a deep copy, so an
 * edited copy can be compared with the original it came from.
 */
public class InoRule {

    public InoRule() {
        id="";
        name="";
        ruleState="1"; // a new rule or filter is saved active
        filterType="";
        filterId=new InoFilterId();
        filterMode=0;
        matchScope="all"; // conditions all met unless "any" is picked
        matchStrict="";
        ruleTodayMatches=0;
        inputErrorName="";
        conditions=new Vector<InoRuleCondition>();
        actions=new Vector<InoRuleAction>();
    }

    public InoRule(InoRule src) {
        // Strings are immutable, so sharing them with the source still gives a deep copy.
        id=src.id;
        name=src.name;
        ruleState=src.ruleState;
        filterType=src.filterType;
        // The copy gets its own InoFilterId even when the source has none, so the two never share
        // one.
        filterId=(src.filterId!=null) ? new InoFilterId(src.filterId) : new InoFilterId();
        filterMode=src.filterMode;
        matchScope=src.matchScope;
        matchStrict=src.matchStrict;
        ruleTodayMatches=src.ruleTodayMatches;
        inputErrorName=src.inputErrorName;
        // Conditions and actions are copied one by one, and a null list in the source gives an
        // empty one here.
        conditions=new Vector<InoRuleCondition>();
        if(src.conditions!=null) {
            for(InoRuleCondition c : src.conditions)
                conditions.add(new InoRuleCondition(c));
        }
        actions=new Vector<InoRuleAction>();
        if(src.actions!=null) {
            for(InoRuleAction a : src.actions)
                actions.add(new InoRuleAction(a));
        }
    }

    public String id;
    public String name;
    public String ruleState; // "1" active, "0" inactive
    public String filterType;
    public InoFilterId filterId;
    public int filterMode; // filters only: 1 keeps only matching articles (permit), 0 removes them (mute)
    public String matchScope; // "all" or "any"
    public String matchStrict; // "1" or "0"
    public int ruleTodayMatches;
    public String inputErrorName;
    public Vector<InoRuleCondition> conditions;
    public Vector<InoRuleAction> actions;
}
