package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

import java.io.Serializable;

/**
 * a message for testing
 * 
 * <pre>
 * delta:Seems appropriate
 * inv:trivial
 * </pre> 
 */
public class Ping implements Serializable
{
}
