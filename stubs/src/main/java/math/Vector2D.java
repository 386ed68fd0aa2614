/*
 * Stand-in for the vendor library's 2D vector math.Vector2D, which no registry serves: its one
 * caller only creates empty vectors, so it has no members beyond the constructor.
 */
package math;

public class Vector2D {
}
