/*
 * Holds one int state for a PlaySession, with -1 meaning unset; setValue ignores -1 and equal
 * values, and both setters report whether the stored value changed.
 */
package prirono.stream;

public final class IntStateHolder {
	int value;
	final PlaySession owner;
	boolean setValue(int value){
		boolean changed;
		if(value==-1||value==this.value){
			changed=false;
		}else{
			changed=true;
			this.value=value;
		}
		return changed;
	}
	boolean clearValue(){
		boolean changed;
		if(value==-1){
			changed=false;
		}else{
			changed=true;
			value=-1;
		}
		return changed;
	}
	
	public IntStateHolder(PlaySession owner2) {
		this.owner=owner2;
		this.value=-1;
	}
}
