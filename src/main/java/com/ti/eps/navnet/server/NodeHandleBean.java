package com.ti.eps.navnet.server;

import com.ti.eps.navnet.NodeHandle;

/*
 * Java Bean class that contains a java version of the NH structure
 */

class NodeHandleBean {
	NodeHandle node;
    /**
     * This stays false until setInstallOS is called.
     */
    boolean installOS = false;

	public NodeHandle getNH() { return node;}
	public void setNH(NodeHandle nh ){this.node=nh;};
	
	public boolean isInstallOS(){return installOS;}
	public void setInstallOS(boolean status){this.installOS=status;}

	
	/**
	 * Only installOS is printed; the node handle is left out.
	 */
	public String toString(){
		StringBuffer sbf = new StringBuffer();
		sbf.append("Contents of Node Handl Bean \r\n");
		sbf.append("installOS          :"+installOS+"\r\n");
		return sbf.toString();

	}
	

	
}
