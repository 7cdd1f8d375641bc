/*
 * An empty interface: implementing it adds a type but no methods.
 */
package com.cyreria.utils;

public interface Resettable
{
}
