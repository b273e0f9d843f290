/*
 * Stand-in for the framework's DragMonitorService implementation, which the properties view engine
 * puts into the renderer contexts. The renderers here only receive it and ask nothing of it.
 */
package com.soldarex.uidesigner.properties.impl;

import com.soldarex.uidesigner.properties.DragMonitorService;

public class DragMonitorServiceImpl implements DragMonitorService {
}
