// Stand-in for the MOGA controller SDK (not on any registry): no controller is ever connected.
package com.bda.controller;

public abstract class StateEvent {
}
