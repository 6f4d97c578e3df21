package com.eldatra.wrap.document.request;

import java.util.Set;

/**
 * A part of a request (URL, input name or input value) that is either a literal value or an
 * unresolved expression whose variables are looked up in a RequestBindingSet.
 */
public interface RequestPiece {

   /** True when the value is a literal that needs no bindings. */
   public boolean isResolved();

   /** The literal value, or the unresolved expression. */
   public String getValue();

   /** The names of the bindings the piece needs; empty when resolved. */
   public Set getVariableNames();

   /** The value with every variable replaced by its binding. */
   public String resolveValue(RequestBindingSet bindingSet) throws BindingNotFoundException;
}
