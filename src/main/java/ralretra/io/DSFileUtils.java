/*
 * Final class with no members, so it adds no behaviour.
 */
package ralretra.io;

public final class DSFileUtils
{
}
