/*
 * Stand-in for the framework's ProblemsService implementation, which the properties view engine
 * puts into the renderer contexts. The renderers here only receive it and ask nothing of it.
 */
package com.soldarex.uidesigner.properties.impl;

import com.soldarex.uidesigner.properties.ProblemsService;

public class ProblemsServiceImpl implements ProblemsService {
}
