/*
 * Builds and reads a one-byte set of six protocol flags. The setters add or subtract a flag's
 * value from the byte and keep a boolean per flag so that a repeated call changes nothing. The
 * is-methods ignore those booleans and test the byte's bits directly, so they also work on a byte
 * passed to the constructor.
 */
package kr.co.zenrarex.flyingfile.rudp.packet;

public class ControlBit {

	public static final byte URG_FLAG = 0x20;
	public static final byte ACK_FLAG = 0x10;
	public static final byte PSH_FLAG = 0x08;
	public static final byte RST_FLAG = 0x04;
	public static final byte SYN_FLAG = 0x02;
	public static final byte FIN_FLAG = 0x01;
	
	/**
	 * Starts at zero; with all six flags set the byte is 0x20 + 0x10 + 0x08 + 0x04 + 0x02 + 0x01 =
	 * 0x3F.
	 */
	private byte controlBit = 0b00000000;
	
	private boolean isURG = false;
	private boolean isACK = false;
	private boolean isPSH = false; 
	private boolean isRST = false;
	private boolean isSYN = false;
	private boolean isFIN = false;
	
	public ControlBit(){}

	public ControlBit(byte ctrlBit){
		this.controlBit = ctrlBit;
	}
	
	public byte getControlBit(){
		return controlBit;
	}
	
	public void setURG(boolean is){
		// Guards the arithmetic: without this check, two setURG(true) calls would add 0x20 twice,
		// giving 0x40 instead of 0x20.
		if(isURG != is){
			isURG = is;
			if(is){
				controlBit += URG_FLAG;
			}else{
				controlBit -= URG_FLAG;
			}
		}
	}
	
	public void setACK(boolean is){
		if(isACK != is){
			isACK = is;
			if(is){
				controlBit += ACK_FLAG;
			}else{
				controlBit -= ACK_FLAG;
			}
		}
	}
	
	public void setPSH(boolean is){
		if(isPSH != is){
			isPSH = is;
			if(is){
				controlBit += PSH_FLAG;
			}else{
				controlBit -= PSH_FLAG;
			}
		}
	}
	
	public void setRST(boolean is){
		if(isRST != is){
			isRST = is;
			if(is){
				controlBit += RST_FLAG;
			}else{
				controlBit -= RST_FLAG;
			}
		}
	}
	
	public void setSYN(boolean is){
		if(isSYN != is){
			isSYN = is;
			if(is){
				controlBit += SYN_FLAG;
			}else{
				controlBit -= SYN_FLAG;
			}
		}
	}
	
	public void setFIN(boolean is){
		if(isFIN != is){
			isFIN = is;
			if(is){
				controlBit += FIN_FLAG;
			}else{
				controlBit -= FIN_FLAG;
			}
		}
	}
	
	public boolean isURG(){
		 return ((controlBit & URG_FLAG) == URG_FLAG);
	}
	
	public boolean isACK(){
		return ((controlBit & ACK_FLAG) == ACK_FLAG);
	}
	
	public boolean isPSH(){
		return ((controlBit & PSH_FLAG) == PSH_FLAG);
	}
	
	public boolean isRST(){
		return ((controlBit & RST_FLAG) == RST_FLAG);
	}
	
	public boolean isSYN(){
		return ((controlBit & SYN_FLAG) == SYN_FLAG);
	}
	
	public boolean isFIN(){
		return ((controlBit & FIN_FLAG) == FIN_FLAG);
	}
	
	/**
	 * True only when none of the six flag bits is set, e.g. 0x00; bits 0x40 and 0x80 are not
	 * checked.
	 */
	public boolean isData(){
		return !isACK()&&!isFIN()&&!isPSH()&&!isRST()&&!isSYN()&&!isURG();
	}
}
