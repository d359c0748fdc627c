package com.ge.dspmicro.commandhandler.machine.api;

/**
 * Stands in for the device platform's API: the names of the cloud commands this bundle handles.
 */
public enum MachineCommandType {
	START_OPENVPN, STOP_OPENVPN, SET_OPENVPN_LOG_VERBOSITY
}
