/* Stand-in of the server API for the stand-in server; not the real library. */
package org.bukkit.event;

/** In the order handlers are called. */
public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
