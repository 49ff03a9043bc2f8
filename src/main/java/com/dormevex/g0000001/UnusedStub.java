package com.dormevex.g0000001;

/*
 * This class does nothing.
 */
public final class UnusedStub {
    /**
     * Private so the class cannot be instantiated.
     */
    private UnusedStub() { }
}
