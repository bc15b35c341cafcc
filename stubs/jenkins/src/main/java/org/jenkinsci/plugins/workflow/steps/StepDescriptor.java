// Stand-in for the workflow step API's StepDescriptor: names a step and builds it from a pipeline call's arguments.
package org.jenkinsci.plugins.workflow.steps;

import hudson.ExtensionList;
import hudson.model.Descriptor;
import java.beans.Introspector;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Map;
import java.util.Set;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;

public abstract class StepDescriptor extends Descriptor<Step> {
  public abstract String getFunctionName();

  public abstract Set<? extends Class<?>> getRequiredContext();

  /** Calls the @DataBoundConstructor with the arguments of its parameter names, then the @DataBoundSetters. */
  public Step newInstance(Map<String, Object> arguments) throws Exception {
    for (Constructor<?> c : clazz.getConstructors()) {
      if (c.isAnnotationPresent(DataBoundConstructor.class)) {
        Parameter[] params = c.getParameters();
        Object[] values = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
          // An absent argument becomes null and no value is converted to the parameter type, which
          // Jenkins's DescribableModel does.
          values[i] = arguments.get(params[i].getName());
        }
        Step step = (Step) c.newInstance(values);
        for (Method m : clazz.getMethods()) {
          String property = Introspector.decapitalize(m.getName().substring(3));
          if (m.isAnnotationPresent(DataBoundSetter.class) && arguments.containsKey(property)) {
            m.invoke(step, arguments.get(property));
          }
        }
        return step;
      }
    }
    throw new NoSuchMethodException(clazz.getName() + " has no @DataBoundConstructor");
  }

  public static StepDescriptor byFunctionName(String functionName) {
    for (StepDescriptor d : ExtensionList.lookup(StepDescriptor.class)) {
      if (d.getFunctionName().equals(functionName)) {
        return d;
      }
    }
    return null;
  }
}
