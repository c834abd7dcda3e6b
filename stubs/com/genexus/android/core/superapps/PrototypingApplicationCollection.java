// Stand-in for the host runtime's prototyping application list.
package com.genexus.android.core.superapps;

public class PrototypingApplicationCollection extends MiniAppCollection { }
