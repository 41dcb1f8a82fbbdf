package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

import java.io.Serializable;

/**
 * the reply to a ping, used for testing
 * 
 * <pre>
 * delta:does seem useful
 * inv:trivial
 * </pre> 
 */
public class Pong implements Serializable
{
}
