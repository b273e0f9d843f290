package com.soldarex.vdf.core;

public enum VDSState {
    NOT_RUNNING,

    RUNNING,

    /**
     * We connect to a VDS but its version differs from what VDF is expecting.
     */
    INCOMPATIBLE
}
