/*
 * Stand-in for com.mob's PublicMemberKeeper (that SDK is not served): a marker for classes whose
 * public members a code shrinker must keep.
 */
package com.mob.tools.proguard;

public interface PublicMemberKeeper {
}
