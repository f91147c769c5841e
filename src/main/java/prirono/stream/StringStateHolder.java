/*
 * Holds one string state for a PlaySession, with null meaning unset; setValue ignores null and
 * equal values, and both setters report whether the value changed.
 */
package prirono.stream;

public final class StringStateHolder {
	String value;
	final PlaySession owner;
	boolean setValue(String value){
		boolean changed;
		if(value==null||value.equals(this.value)){
			changed=false;
		}else{
			changed=true;
			this.value=value;
		}
		return changed;
	}
	boolean clearValue(){
		boolean changed;
		if(value==null){
			changed=false;
		}else{
			changed=true;
			value=null;
		}
		return changed;
	}
	
	public StringStateHolder(PlaySession owner2) {
		this.owner=owner2;
	}
}
