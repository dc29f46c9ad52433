/*
 * Fills the condition, comparator and action factories with the implementation classes this engine
 * knows, each registered through a static factory method. Each class is registered under the
 * string its own static getLabel returns, not under its class name; RemoveAction, for example,
 * goes in under its delete label. The engine keeps no state, so the static initialize method
 * builds a short-lived instance only to call register.
 */
package com.dravavik.dataconnect.rule;

import com.dravavik.dataconnect.configuration.RuleConfiguration;
import com.dravavik.dataconnect.rule.actionimpls.AbsoluteValueAction;
import com.dravavik.dataconnect.rule.actionimpls.PackageAction;
import com.dravavik.dataconnect.rule.actionimpls.RemoveAction;
import com.dravavik.dataconnect.rule.actionimpls.ReplaceAction;
import com.dravavik.dataconnect.rule.actionimpls.SubstituteTextAction;
import com.dravavik.dataconnect.rule.actionimpls.SwapAction;
import com.dravavik.dataconnect.rule.comparatorimpls.ContainsComparator;
import com.dravavik.dataconnect.rule.comparatorimpls.DateFilterComparator;
import com.dravavik.dataconnect.rule.comparatorimpls.EndsWithComparator;
import com.dravavik.dataconnect.rule.comparatorimpls.EqualsComparator;
import com.dravavik.dataconnect.rule.comparatorimpls.GreaterThanComparator;
import com.dravavik.dataconnect.rule.comparatorimpls.LessThanComparator;
import com.dravavik.dataconnect.rule.comparatorimpls.MatchesComparator;
import com.dravavik.dataconnect.rule.comparatorimpls.StartsWithComparator;
import com.dravavik.dataconnect.rule.conditionimpls.AlwaysCondition;
import com.dravavik.dataconnect.rule.conditionimpls.IfCondition;
import com.dravavik.dataconnect.rule.conditionimpls.IfNotCondition;

/**
 * Implements RuleConfiguration; because the constructor does nothing, register behaves the same on
 * any instance.
 */
public class RuleEngine implements RuleConfiguration {

  public RuleEngine() {    
  }
  
  /**
   * Keeps no reference to the engine it creates; only the calls made into the static factory
   * methods have any effect.
   */
  public static void initialize() {
    RuleEngine engine = new RuleEngine();
    engine.register();
  }
  
  /**
   * Registers three condition, eight comparator and six action classes; a new implementation is
   * not registered by this engine unless a line for it is added here.
   */
  public void register() {
    // Register all condition implementations.
    ConditionFactory.registerCondition(AlwaysCondition.getLabel(), AlwaysCondition.class);
    ConditionFactory.registerCondition(IfCondition.getLabel(), IfCondition.class);
    ConditionFactory.registerCondition(IfNotCondition.getLabel(), IfNotCondition.class);

    // Register all comparator implementations.
    ComparatorFactory.registerComparator(ContainsComparator.getLabel(), ContainsComparator.class);
    ComparatorFactory.registerComparator(DateFilterComparator.getLabel(), DateFilterComparator.class);
    ComparatorFactory.registerComparator(EndsWithComparator.getLabel(), EndsWithComparator.class);
    ComparatorFactory.registerComparator(EqualsComparator.getLabel(), EqualsComparator.class);
    ComparatorFactory.registerComparator(GreaterThanComparator.getLabel(), GreaterThanComparator.class);
    ComparatorFactory.registerComparator(LessThanComparator.getLabel(), LessThanComparator.class);
    ComparatorFactory.registerComparator(MatchesComparator.getLabel(), MatchesComparator.class);
    ComparatorFactory.registerComparator(StartsWithComparator.getLabel(), StartsWithComparator.class);

    // Register all action implementations.
    ActionFactory.registerAction(AbsoluteValueAction.getLabel(), AbsoluteValueAction.class);
    // RemoveAction's general description declares a single Row parameter rather than a Field, so
    // it works on the whole row handed in by Rule.
    ActionFactory.registerAction(RemoveAction.getLabel(), RemoveAction.class);
    ActionFactory.registerAction(ReplaceAction.getLabel(), ReplaceAction.class);
    ActionFactory.registerAction(SubstituteTextAction.getLabel(), SubstituteTextAction.class);
    ActionFactory.registerAction(SwapAction.getLabel(), SwapAction.class);
    ActionFactory.registerAction(PackageAction.getLabel(), PackageAction.class);
    
  }

}
