/*
 * Declares the single operator callback, which takes three AIContext objects.
 */
package com.valtator.manager;

public interface CrossTableFunctor {
    void operator(AIContext abstractScriptRun, AIContext scriptRun, AIContext crossTab);
}
