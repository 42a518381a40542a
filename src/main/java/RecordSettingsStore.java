/*
 * Keeps the game settings and a save buffer in one record-store record, and reads text and raw
 * bytes from bundled "/name.png" resources. Settings take bytes 0–6, 8 and 9 of the record. The
 * static cacheBuffer holds the last whole record, so save rewrites every other byte unchanged.
 * load unpacks the stored record, or writes defaults when there is none. importFromGame and
 * exportToGame move the same values between the owner canvas and the store, and two RLE helpers
 * pack and unpack byte arrays.
 */
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public final class RecordSettingsStore
{

	static int savedLevel=0;
	static int savedGame=0;
	private MineCanvas owner; 
	private String storeName="A"; 
	private RecordStore recordStore=null; 
	int unlockedLevel=1; 
	boolean lightsOn=true; 
	boolean soundOn=true; 
	boolean vibrationOn=true; 
	int currentLevel=1;
	static byte keyUp=-1; 
	static byte keyDown=-2; 
	static byte keyLeft=-3; 
	static byte keyRight=-4; 
	static byte keyFire=-5; 
	static byte keyFireAlt=-6; 
	static byte keyExit=-7; 
	
	static int bufferSize=2048;      
	static int chunkSize=2048;         
	byte[] resourceBuffer=new byte[bufferSize+2]; 
	byte[] recordBuffer=new byte[chunkSize];   
	/**
	 * Static, so its contents outlive any one instance; unpackRecord fills it and save starts from
	 * it.
	 */
	static byte[] cacheBuffer=new byte[chunkSize]; 
	
   public RecordSettingsStore(MineCanvas owner) 
    {
    	this.owner=owner;
    }

    public RecordSettingsStore()	  //конструктор
    {
    }

	/**
	 * Reads record 1 into recordBuffer only when the store holds exactly one record; a missing
	 * store is created empty, and any exception gives false.
	 */
	private final boolean readRecord()
	{
		boolean containsRecord=false;
		try
		{
			recordStore=RecordStore.openRecordStore(storeName,true);
			if(recordStore.getNumRecords()==1)
			{
				recordStore.getRecord(1,recordBuffer,0);
				containsRecord=true;
			} 
			recordStore.closeRecordStore();
		} catch (Exception er){}
		return containsRecord;
	} 

	/**
	 * The store keeps one record: if one exists, the whole store is deleted and reopened so the
	 * new record again gets id 1, which readRecord reads.
	 */
	private final void writeRecord()
	{
		try
		{
			recordStore=RecordStore.openRecordStore(storeName,true);
			if(recordStore.getNumRecords()==1) 
			{
				recordStore.closeRecordStore();
				if (RecordStore.listRecordStores()!=null) RecordStore.deleteRecordStore(storeName); 
				recordStore=RecordStore.openRecordStore(storeName,true);
			}
		    recordStore.addRecord(recordBuffer,0,recordBuffer.length);
		    recordStore.closeRecordStore();
		} catch (Exception er){try {recordStore.closeRecordStore();} catch (Exception e){}}
	} 

    /**
     * Example: {5,3,-7} gives 5 three times, then one 7, so the result is {5,5,5,7}.
     */
    public byte[] decompressRle(byte[] raw)
    {
	// a non-negative byte is a value followed by its repeat count, a negative byte is a single negated value
	int bp=0; 
	byte[] uncomp=new byte[4096];
	byte code; int bp2=0,end=0,val; byte b; 
	int len=raw.length;
	while (bp<len) 
	{b=raw[bp]; 
	if (b>=0){bp++; if (bp>=len) break; code=b; val=raw[bp]; bp++;} 
	else {code=(byte)(-b); val=1; bp++;} 
	end=bp2+val; for (;bp2<end;bp2++) uncomp[bp2]=code;}
	byte[] res=new byte[end]; 
	for (int i=0;i<end;i++) res[i]=uncomp[i];
	return res; 
    }	
   
    public byte[] compressRle(byte raw[])
    {  
	int len=raw.length,i=0,j=0,bp=0,k,val; byte code;
	// Negatives are zeroed in the caller's own array, because a negative output byte marks a
	// single value.
	for (k=0;k<len;k++) if (raw[k]<0) raw[k]=0;
	byte[] comp=new byte[2*len+7];
	while (i<len & j<len) 
	{code=raw[i]; for (j=i;j<len & j-i<126 && code==raw[j];j++);
	// A lone zero still gets a value-count pair, since its negation is also zero; {4,4,4,9,0}
	// becomes {4,3,-9,0,1}.
	if (j-i<=1 & code!=0) {comp[bp]=(byte)(-code); bp++;} 
	else {comp[bp]=code; bp++; val=j-i; comp[bp]=(byte)val; bp++;} i=j;}
	byte[] res=new byte[bp];
	for (int l=0;l<bp;l++) res[l]=comp[l];
	return res;
    } 
   
	public final void load()
    {
    	if (readRecord()) 
    	{
			unlockedLevel=recordBuffer[0]; 
			unpackRecord();
    	}
    	else save();
	}
    
	public final void save()
    {
		// Starting from the cache keeps bytes 7 and 10 onward as last loaded or imported.
		for (int i=0;i<recordBuffer.length;i++) recordBuffer[i]=cacheBuffer[i];
		recordBuffer[0]=(byte)(unlockedLevel);
		recordBuffer[1]=0; if (soundOn) recordBuffer[1]=1; 
		recordBuffer[2]=0; if (vibrationOn) recordBuffer[2]=1; 
		recordBuffer[3]=0; if (lightsOn) recordBuffer[3]=1; 
		recordBuffer[4]=(byte)(currentLevel); 
		recordBuffer[5]=MineCanvas.detailLevel; 
		recordBuffer[6]=MineCanvas.speedLevel;
		recordBuffer[8]=(byte)(savedGame);
		recordBuffer[9]=(byte)(savedLevel);
		writeRecord();
    }
	
    void unpackRecord()
    {
		unlockedLevel=recordBuffer[0]; 
		// Any positive byte counts as on.
		soundOn=(recordBuffer[1]>0);
		vibrationOn=(recordBuffer[2]>0); 
		lightsOn=(recordBuffer[3]>0); 
		currentLevel=recordBuffer[4];
		MineCanvas.detailLevel=recordBuffer[5];
		MineCanvas.speedLevel=recordBuffer[6];
		savedGame=recordBuffer[8];
		savedLevel=recordBuffer[9];
		for (int i=0;i<recordBuffer.length;i++) cacheBuffer[i]=recordBuffer[i];
    }

    public final void importFromGame()
    {
    	// The owner's first cacheBuffer.length bytes pass through the cache; save then copies them
    	// into recordBuffer beneath the settings.
    	recordBuffer=new byte[owner.saveBuf.length];
    	for (int i=0;i<cacheBuffer.length;i++) cacheBuffer[i]=owner.saveBuf[i];
		unlockedLevel=owner.unlockedLevel;
		currentLevel=owner.currentLevel;
		soundOn=owner.soundEnabled;
		vibrationOn=owner.vibrationOn;
		lightsOn=owner.lightsOn;
		save();
    }

    public final void exportToGame()
    {
    	// Reloads from storage first, so the owner gets the stored values rather than the ones in
    	// memory.
    	load();
    	owner.saveBuf=new byte[recordBuffer.length];
    	for (int i=0;i<cacheBuffer.length;i++) owner.saveBuf[i]=cacheBuffer[i];
		owner.unlockedLevel=unlockedLevel;
		owner.currentLevel=currentLevel;
		owner.soundEnabled=soundOn;
		owner.vibrationOn=vibrationOn;
		owner.lightsOn=lightsOn;
    }

	protected final void loadResource(String path)
    {
		byte buffer[]=new byte[bufferSize+2];
		try
		{	InputStream stream =getClass().getResourceAsStream("/"+path+".png");
			// Reads until the buffer is full or the stream ends; on any exception resourceBuffer
			// keeps its earlier contents.
			int n=0,r; while (n<buffer.length && (r=stream.read(buffer,n,buffer.length-n))>0) n+=r;
			stream.close();
			stream = null;
			for (int i=0;i<bufferSize;i++) resourceBuffer[i]=buffer[i];
		}
		catch (Exception err){}
	}
	
    /**
     * Returns a buffer of the caller's size; bytes not read stay zero, and all of them stay zero
     * on failure.
     */
    protected final byte[] readResourceBytes(String path, int size)
    {
		byte buffer[]=new byte[size];
		try
		{	InputStream stream =getClass().getResourceAsStream("/"+path+".png");
			int n=0,r; while (n<buffer.length && (r=stream.read(buffer,n,buffer.length-n))>0) n+=r;
			stream.close();
			stream = null;
		}
		catch (Exception err){}
		return buffer;
	}
	
    public final String readResourceString(String path)
    {
		String result="";  loadResource(path);
		byte b=0; int i,s=0; 
		for (i=0;i<bufferSize;i++)
		{	b=resourceBuffer[i]; s=((b<0)?(b+256):b);
			// A zero byte ends the text.
			if (s==0) break;
			// Bytes 192–255 become characters 1040–1103; every other byte keeps its own value as
			// the char code.
			if ((s>=192)&(s<=255)) s=s+848;
			
			// after the two-byte header the text continues at index 2
			if (i==0) {if (s!=95) break; else {if (resourceBuffer[1]==94) i=1; else if (resourceBuffer[1]==38) i=1; else break;}}
			else result=result+(char)s;
			
		}
		return result;
	}
	
}
