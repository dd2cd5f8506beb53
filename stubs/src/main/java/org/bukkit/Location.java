/* Stand-in of the server API for the stand-in server; not the real library. */
package org.bukkit;

/** A place in the world; the stand-in has no worlds, so it carries nothing. */
public class Location {
}
