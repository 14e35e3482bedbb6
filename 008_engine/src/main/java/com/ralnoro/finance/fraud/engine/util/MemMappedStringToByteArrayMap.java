/*
 * Stores byte-array values under string keys on disk, with each value capped at a configured size.
 * A ChronicleMap persisted to the key file maps each key to a Row naming a bucket and a row
 * number, and the value itself lives in a fixed-size slot of a memory-mapped data file picked from
 * those two numbers. Bucket 0 slots hold the full value size and each later bucket holds half the
 * one before, so short values use smaller slots. Per-bucket row counters sit in a separate small
 * mapped file; the constructor and start() rescan them against the data, and after start() a
 * daemon thread copies them back periodically. Export, import and purge all walk the key map.
 */
package com.ralnoro.finance.fraud.engine.util;

import com.ralnoro.finance.fraud.engine.client.utils.Pool;
import com.ralnoro.finance.fraud.engine.meh.mmap.MemMapConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import net.openhft.chronicle.hash.ChronicleHashErrorListeners;
import net.openhft.chronicle.map.ChronicleMap;
import net.openhft.chronicle.map.ChronicleMapBuilder;
import net.openhft.lang.io.Bytes;
import net.openhft.lang.io.serialization.BytesMarshallable;

import org.apache.log4j.Logger;

public class MemMappedStringToByteArrayMap {
	private static final Logger logger = Logger.getLogger(MemMappedStringToByteArrayMap.class);

	/**
	 * Stored as the first int of the row-count file; the constructor refuses a file carrying any
	 * other value.
	 */
	private static final int VERSION_1 = -1;
	private static final int CURRENT_VERSION = VERSION_1;
	/**
	 * Byte offset of bucket 0's row count in the row-count file, after the version int and the
	 * value-size int; bucket i's count is at 8 + 4*i.
	 */
	private static final int BUCKET_INDEX_OFFSET = 8;


	private static final int NUM_BUCKETS = 4; // TODO - Make configurable
	private static final int MAX_NUM_FILES = 500;

	ChronicleMap<Key, Row> keyToRow;

	/**
	 * Lazily filled cache of mapped data files, indexed by bucket then file number; it is accessed
	 * through getByteBuffer under a lock on this array, and a bucket can address at most
	 * MAX_NUM_FILES files.
	 */
	MappedByteBuffer[][] byteBuffers = new MappedByteBuffer[NUM_BUCKETS][MAX_NUM_FILES];

	private final File dir;
	/**
	 * Next free row per bucket; a new slot takes the value before the increment, so each count
	 * equals the number of rows handed out in that bucket.
	 */
	private final AtomicInteger[] numberOfRows = new AtomicInteger[NUM_BUCKETS];
	private int bytesPerValue;
	/**
	 * Slot size per bucket: the bucket's value capacity plus 20 bytes, which covers the 8-byte
	 * timestamp, 2-byte length and 8-byte checksum that put writes.
	 */
	private final int[] bytesPerEntry = new int[NUM_BUCKETS];
	/**
	 * Whole slots that fit in one data file of MAX_BYTES_PER_FILE bytes; a row's file is row /
	 * this and its slot within the file is row % this.
	 */
	private final int[] numberOfRowsPerFile = new int[NUM_BUCKETS];
	private PersistRunnable persistRunnable;
	/**
	 * Milliseconds the flusher sleeps between copies of the counters; it is read again on every
	 * loop.
	 */
	public int FLUSH_INTERVAL = 1000;
	private MappedByteBuffer numRowsBuffer;
	private final AtomicBoolean started = new AtomicBoolean(false);
	/**
	 * Set by close so that an export or import in progress stops at its next record.
	 */
	private volatile boolean shutdown = false;
	private final int MAX_BYTES_PER_FILE = Integer.MAX_VALUE;

	private static final String MAP_FILE_NAME = "KeyFile.bin";
	private static final String NUM_ROWS_FILE_NAME = "NumRows.bin";
	private static final String DATA_FILE_NAME_PREFIX = "Data";
	private static final String DATA_FILE_NAME_SUFFIX = ".bin";
	private static final String EXPORT_FILE_NAME = "Data.exp";

	private final Pool<Checksum> checkSumPool;

	/**
	 * Opens or creates the key map, checks the row-count file against the configured value size,
	 * derives the slot sizes, repairs the counters by scanning, and warns about sparse data files.
	 */
	public MemMappedStringToByteArrayMap(MemMapConfig conf) throws IOException{
		dir = new File(conf.persistenceDirectory);
		File mapFile = new File(dir, MAP_FILE_NAME);
		ChronicleMapBuilder<Key, Row> builder = ChronicleMapBuilder.of(Key.class, Row.class)
				.entries(conf.maxNumberOfRows)
				.averageKeySize(conf.avgKeyLength)
				.averageValueSize(6)
				.lockTimeOut(100L, TimeUnit.SECONDS)
				.errorListener(ChronicleHashErrorListeners.error());
		//TODO - most of the constants need to be set by config
		keyToRow = builder.createPersistedTo(mapFile);

		{
			// The number of rows per bucket is kept in a separate small memory-mapped file:
			// version, value size, then one row count per bucket.
			File datafile = new File(dir, NUM_ROWS_FILE_NAME);
        	try(RandomAccessFile file = new RandomAccessFile(datafile, "rw")){
        		if(file.length() == 0){
        			// This is the first time we are creating this file.
        			file.writeInt(CURRENT_VERSION); // version number
        			file.writeInt(conf.valueSize); // persist the length of the longest value
        			// Sized for the version, the value size and one count per bucket, which is 24
        			// bytes with four buckets.
        			file.setLength(4*(2+NUM_BUCKETS));
        		}
        		try(FileChannel channel = file.getChannel()){
        			// The mapping stays usable after the channel and file are closed, so
        			// numRowsBuffer can be kept as a field.
        			numRowsBuffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, 4*(2+NUM_BUCKETS));
        		}
        	}
        	int fileVersion = numRowsBuffer.getInt(0);
			// The key map is closed before throwing so a failed constructor does not leave its
			// file open.
			if(fileVersion!=CURRENT_VERSION){
				keyToRow.close();
				throw new IllegalStateException("Persisted version of files does not match the current code version.  Please delete files and re-import...");
			}
			int persistedBytesPerValue = numRowsBuffer.getInt(4);
			// Slot sizes follow from the value size, so reopening existing data with a different
			// size is refused.
			if(conf.valueSize != persistedBytesPerValue){
				keyToRow.close();
				throw new IllegalStateException("bytes per value: " + conf.valueSize + " does not match what is persisted: " + persistedBytesPerValue);
			}
        	bytesPerValue = conf.valueSize;
    		int bytesPerValueTmp = bytesPerValue;
			// Example with valueSize 1000: capacities 1000, 500, 250, 125 give slot sizes 1020,
			// 520, 270, 145, and bucket 0 fits 2147483647 / 1020 = 2105376 rows per file.
			for(int i=0; i<NUM_BUCKETS; i++){
				// value plus room for timestamp, length and checksum
				bytesPerEntry[i] = bytesPerValueTmp + 20;
				numberOfRowsPerFile[i] = MAX_BYTES_PER_FILE/bytesPerEntry[i];
				bytesPerValueTmp /= 2;
			}
		}

		checkSumPool = new Pool<Checksum>(conf.connectionLimit, conf.initialChannelCount){
			@Override protected Checksum create(){
				return new Adler32();
			}
		};

		// Must come after numRowsBuffer is mapped and the slot sizes are set, since it creates the
		// counters and reads slots through getByteBuffer.
		loadNumOfRows();

		if(logger.isInfoEnabled()){
			logger.info("Total number of rows: " + keyToRow.size());
		}
		if(logger.isDebugEnabled()){
			for(int i=0; i<NUM_BUCKETS;i++){
				logger.debug("The number of rows for bucket: " + i + " - " + numberOfRows[i].get());			
			}
		}

		for(int i=0;i<NUM_BUCKETS;i++){
	        final int curBucket = i;
			File[] dataFiles = dir.listFiles(new FileFilter(){
				@Override public boolean accept(File file){
					String name = file.getName();
					return name.startsWith(DATA_FILE_NAME_PREFIX+ "_" + curBucket + "_") && name.endsWith(DATA_FILE_NAME_SUFFIX);
				}
			});
			// Fewest files the current row count needs, e.g. 3000000 rows at 2105376 rows per file
			// needs 2.
			int minNumOfDataFiles = (int)Math.ceil((double)numberOfRows[curBucket].get()/numberOfRowsPerFile[curBucket]);
			int numDataFiles = dataFiles.length;
			if(logger.isDebugEnabled()){
				logger.debug("bucket: " + i + " minimum number of dataFiles: " + minNumOfDataFiles);
				logger.debug("bucket: " + i + " actual number of dataFiles: " + numDataFiles);
			}
			// Warns when fewer than 75% of the files present are needed, e.g. 2 needed out of 3
			// found gives 0.67; counters only grow, so slots left by removed keys or bucket moves
			// are not handed out again.
			if(numDataFiles>0 && (double)minNumOfDataFiles/numDataFiles < .75){
				logger.warn("Consider exporting and importing the data, to save space");
				logger.warn("bucket: " + i + " minimum number of dataFiles: " + minNumOfDataFiles);
				logger.warn("bucket: " + i + " actual number of dataFiles: " + numDataFiles);
			}
		}
	}

	/*
	 * Used to recover from an unclean shutdown.
	 * Since the counts of number of rows is persisted asynchronously, note that it is possible for this
	 * file to have not made it to disk.
	 */
	private void loadNumOfRows(){
		// One Row is reused as the probe position for every bucket.
		Row row = new Row();
		boolean updateNumRows = false;
		for(int i=0, offset = BUCKET_INDEX_OFFSET; i<NUM_BUCKETS; i++, offset += 4){
			// Counters are created from the persisted values only on the first call; the later
			// call from start() continues from the in-memory counts.
			if(numberOfRows[i] == null){
				numberOfRows[i] = new AtomicInteger(numRowsBuffer.getInt(offset));
			}
			row.bucketIndex = (byte)i;
			row.row = numberOfRows[i].get();
			// put writes a timestamp at the start of each slot, so the counter advances past every
			// slot with a nonzero timestamp and stops at the first zero one; this finds writes
			// whose counter update never reached the file.
			final int expectedEmptyRow = row.row;
			try {
				while (true) {
					// Can create and map a new data file when the probe crosses into the next
					// file.
					MappedByteBuffer byteBuffer = getByteBuffer(row);
					int rowOffset = (row.row % numberOfRowsPerFile[row.bucketIndex]) * bytesPerEntry[row.bucketIndex];
					synchronized(byteBuffer){
						byteBuffer.position(rowOffset);
						long timestamp = byteBuffer.getLong();
						if(timestamp==0){
							break;
						}
					}
					row.row = numberOfRows[i].incrementAndGet();
				}
			} catch (IOException e) {
				throw new RuntimeException("Could not get row:" + row, e);
			}
			if(row.row != expectedEmptyRow){
				updateNumRows = true;
				logger.warn("Had to increment row key for bucket: " + i + " from: " + expectedEmptyRow + " to: " + row.row + ".  Was there an abnormal shutdown?");
			}
		}
		// The counts are written into the mapped buffer only when some bucket had to move.
		if(updateNumRows){
			for(int i=0, offset = BUCKET_INDEX_OFFSET; i<NUM_BUCKETS; i++, offset += 4){
				int numOfRows = numberOfRows[i].get();
				numRowsBuffer.putInt(offset, numOfRows);
			}
		}
	}

	public void start(){
		// Locking on started makes concurrent callers wait, so only the first one starts a flusher
		// thread.
		synchronized(started){
			if(started.get()){
				return;
			}

			// The counts are rescanned just before the flusher starts, so it never writes back
			// counts older than the data.
			loadNumOfRows();
			
			persistRunnable = new PersistRunnable();
			Thread persistMappingThread = new Thread(persistRunnable);
			// stop interrupts this thread, so the runnable gets the reference before the thread
			// starts.
			persistRunnable.thread = persistMappingThread;
			// A daemon thread does not keep the JVM alive; close stops it.
			persistMappingThread.setDaemon(true);
			persistMappingThread.start();
			started.set(true);
		}
	}

	public void put(String key, byte[] val) throws IOException {
		// -1 tells the private put to stamp the entry with the current time.
		put(key, val, -1);
	}

	private void put(String keyString, byte[] val, long timestamp) throws IOException {
		// A value longer than bucket 0's capacity cannot fit in any slot.
		if(val.length > bytesPerValue){
			throw new IllegalArgumentException("The byte array is too large: " + val.length + " : " + bytesPerValue);
		}

		//TODO - reuse key object
		Key key = new Key(keyString);
		Row existing = keyToRow.get(key);
		// The bucket depends only on the new value's length, so changing a value's size can move
		// the key to another bucket.
		final byte bucketIndex = getBucketIndex(val.length);

		if(existing==null){
			// Reserves the next row of the bucket: incrementAndGet()-1 is the count before this
			// call, e.g. row 5 when 5 rows were already handed out.
			existing = new Row(bucketIndex, numberOfRows[bucketIndex].incrementAndGet()-1);
			Row prev = keyToRow.putIfAbsent(key, existing);
			if(prev!=null){
				// Another thread added the key first; write through its entry instead.
				put(keyString, val, timestamp);
				return;
			}
		} else if(existing.bucketIndex != bucketIndex) {
			// A different bucket means a different slot size, so the key takes a fresh row there
			// and its map entry is rewritten; the old slot keeps its bytes.
			existing.bucketIndex = bucketIndex;
			existing.row = numberOfRows[bucketIndex].incrementAndGet()-1;
			keyToRow.put(key, existing);
		}

		// An update that stays in the same bucket overwrites the key's slot in place.
		int row = existing.row;
		assert row >= 0;
		if(timestamp==-1){
			timestamp = System.currentTimeMillis();
		}

		// include a checksum
		long checksum = getCheckSum(val);

		MappedByteBuffer byteBuffer = getByteBuffer(existing);
		int offset = (row % numberOfRowsPerFile[existing.bucketIndex]) * bytesPerEntry[existing.bucketIndex];
		// The buffer position is shared by everyone using this file, so positioning and the four
		// writes happen under its lock. Slot layout: 8-byte timestamp, 2-byte length, the value,
		// then the 8-byte Adler32 checksum.
		synchronized(byteBuffer){
			byteBuffer.position(offset);
			byteBuffer.putLong(timestamp);
			byteBuffer.putShort((short) val.length);
			byteBuffer.put(val);
			byteBuffer.putLong(checksum);
		}
	}

	/**
	 * Picks the smallest bucket whose capacity still holds the length.
	 */
	private byte getBucketIndex(int length) {
		if(length>bytesPerValue){
			throw new IllegalStateException("byteLength: " + length + " is greater that defined: " + bytesPerValue);
		}
		int bucketLength = bytesPerValue;
		byte bucketIndex = 0; // assume we are in bucket zero
		// Bucket i holds values up to bytesPerValue halved i times; the loop stops at the first
		// bucket whose next, halved capacity is too small. With bytesPerValue 1000, length 300
		// stops at bucket 1 (250 < 300) and length 600 at bucket 0 (500 < 600).
		for(; bucketIndex<NUM_BUCKETS; bucketIndex++){
			bucketLength /= 2; // bucketOneLength = bytesPerValue/2
			if(bucketLength<length){
				break; // we found the bucket
			}
		}
		// Short values never break out of the loop, e.g. length 10 with 1000 leaves the index at
		// 4, so they go to the last bucket.
		return (bucketIndex<NUM_BUCKETS) ? bucketIndex : (NUM_BUCKETS-1); 
	}

	/*
	 * Return the value for the key.
	 */
	public byte[] get(String keyString) throws IOException {
		//TODO - reuse key object
		Key key = new Key(keyString);
		Row keyRow = keyToRow.get(key);
		if(keyRow==null){
			return null;
		}
		// A row below 0 or above the bucket's count cannot point at a written slot, so it is
		// logged and treated as missing.
		if(keyRow.row<0||keyRow.row>numberOfRows[keyRow.bucketIndex].get()){
			logger.warn("Encountered a corrupted key index, returning an empty value");
			return null;
		}
		return get(keyRow, null);
	}

	/**
	 * Reads a slot laid out as put writes it and returns null when the stored checksum does not
	 * match the bytes; when a holder is given, the timestamp is filled in before that check.
	 */
	private byte[] get(Row keyRow, TimestampHolder timestamp) throws IOException {
		int row = keyRow.row;
		assert row >= 0;

		MappedByteBuffer byteBuffer = getByteBuffer(keyRow);
		int offset = (row % numberOfRowsPerFile[keyRow.bucketIndex]) * bytesPerEntry[keyRow.bucketIndex];
		byte[] bytes;
		long checksum;
		synchronized(byteBuffer){
			if(timestamp!=null){
				byteBuffer.position(offset);
				timestamp.timestamp = byteBuffer.getLong();
			} else {
				// Without a holder the 8-byte timestamp is skipped.
				byteBuffer.position(offset+8);
			}
			int byteLength = byteBuffer.getShort();
			bytes = new byte[byteLength];
			byteBuffer.get(bytes);

			// get the checksum
			checksum = byteBuffer.getLong();
		}

		// verify the checksum
		if(checksum!=getCheckSum(bytes)){
			logger.warn("Encountered a corrupted value, returning an empty value");
			return null;
		}

		return bytes;
	}

	/*
	 * Delete the key from the map.
	 * Note that the underlying data is not actually deleted.
	 */
	public void remove(String keyString){
		// Only the key mapping is removed; the slot keeps its bytes and the bucket counter is not
		// lowered.
		Key key = new Key(keyString);
		keyToRow.remove(key);
	}

	/*
	 * Close the map file
	 */
	public void close() throws IOException{
		// Set first so that export and import loops see it and stop.
		shutdown = true;
		keyToRow.close();
		if(persistRunnable != null){
			// The flusher then copies the counts once more and forces them to disk before its
			// thread ends.
			persistRunnable.stop();
		}
		// Forces every data file mapped so far; files never touched are null in the cache.
		synchronized(byteBuffers){
			for(int i=0;i<NUM_BUCKETS;i++){
				for(int j=0;j<MAX_NUM_FILES;j++){
					MappedByteBuffer map = byteBuffers[i][j];
					if(map!=null){
						map.force();
					}
				}
			}
		}
	}

	private MappedByteBuffer getByteBuffer(Row keyRow) throws IOException{
		// E.g. row 3000000 in bucket 0, at 2105376 rows per file, is in file 1 at slot 894624.
		int fileIndex = keyRow.row / numberOfRowsPerFile[keyRow.bucketIndex];
		// The whole lookup-or-create runs under the cache lock, so two threads never map the same
		// file twice.
		synchronized(byteBuffers){
			MappedByteBuffer result = byteBuffers[keyRow.bucketIndex][fileIndex];
			if(result!=null){
				return result;
			}
			File datafile = new File(dir, DATA_FILE_NAME_PREFIX + "_"+  keyRow.bucketIndex + "_" + fileIndex + DATA_FILE_NAME_SUFFIX);
        	try(RandomAccessFile file = new RandomAccessFile(datafile, "rw")){
        		if(file.length()==0){
        			// A new file is extended to its full mapped length at once.
        			file.setLength(Integer.MAX_VALUE);
        		}
        		try(FileChannel channel = file.getChannel()){
        			result = channel.map(FileChannel.MapMode.READ_WRITE, 0, MAX_BYTES_PER_FILE);
        		}
        	}
    		byteBuffers[keyRow.bucketIndex][fileIndex] = result;
			return result;
		}
	}

	private long getCheckSum(byte[] bytes) {
		Checksum checksum = null;
		try{
			// Adler32 instances are borrowed from the pool and reset before going back, so the
			// next caller starts from a fresh state.
			checksum = checkSumPool.next();
			checksum.update(bytes, 0, bytes.length);
			return checksum.getValue();
		}
		finally{
			if(checksum != null){
				checksum.reset();
				checkSumPool.recycle(checksum);
			}
		}

	}

	private static class TimestampHolder {
		long timestamp;
	}

	/**
	 * Key type of the ChronicleMap, compared by its raw bytes.
	 */
	private static class Key implements BytesMarshallable {
		byte[] bytes;
		private int hash;
		public Key(){
		}

		public Key(String key){
			// Uses the platform default charset, as do toString and the string conversions in
			// export, import and purge.
			this(key.getBytes());
		}

		public Key(byte[] key){
			bytes = key;
			hash = calculateHash(key);
		}

		private static int calculateHash(byte[] key){
			int h = 0;
			for (byte b : key){
				// The same 31-based rolling hash as String.hashCode, but over signed bytes; it is
				// computed once and cached.
				h = 31 * h + b;
			}
			return h;
		}

		@Override
		public int hashCode() { return hash; }

		@Override
		public boolean equals(Object other){
			if(other instanceof Key){
				return Arrays.equals(bytes, ((Key) other).bytes);
			}
			return false;
		}

		@Override
		public String toString(){
			return new String(bytes);
		}

		public void readMarshallable(Bytes in) throws IllegalStateException {
			// The length is a short, matching writeMarshallable, so keys must stay within 32767
			// bytes.
			short len = in.readShort();
			bytes = new byte[len];
			in.readFully(bytes);
			hash = calculateHash(bytes);
		}

		@Override
		public void writeMarshallable(net.openhft.lang.io.Bytes out){
			out.writeShort(bytes.length);
			out.write(bytes);
		}
	}

	/**
	 * Map value pointing at a slot: the row within a bucket and the bucket, serialized as a 4-byte
	 * int then one byte.
	 */
	private static class Row implements BytesMarshallable {
		int row;
		byte bucketIndex;

		public Row(){
		}

		public Row(byte bucketIndex, int row) {
			this.bucketIndex = bucketIndex;
			this.row = row;
		}
		
		@Override public String toString(){
			return "bucket: " + bucketIndex + " row: " + row;
		}

		public void readMarshallable(net.openhft.lang.io.Bytes in) throws IllegalStateException {
			row = in.readInt();
			bucketIndex = in.readByte();
		}

		@Override
		public void writeMarshallable(net.openhft.lang.io.Bytes out){
			out.writeInt(row);
			out.write(bucketIndex);
		}
	}

	/**
	 * Background flusher that copies the live counters into the row-count buffer until it is
	 * stopped.
	 */
	private class PersistRunnable implements Runnable {
		private volatile boolean done = false;
		private Thread thread;
		PersistRunnable(){ }

		public void stop(){
			done = true;
			// The interrupt cuts a sleep short, so stop does not wait out a whole interval.
			thread.interrupt();
		}

		@SuppressWarnings("boxing")
		@Override
		public void run(){
			// Because this is a do-while, the counts are still copied once more after stop before
			// the loop exits.
			do {
				try {
					Thread.sleep(FLUSH_INTERVAL);
				} catch (InterruptedException e) {
				}
				for(int i=0, offset = BUCKET_INDEX_OFFSET; i<NUM_BUCKETS; i++, offset += 4){
					int numOfRows = numberOfRows[i].get();
					numRowsBuffer.putInt(offset, numOfRows);
				}
			} while(!done);
			// The counts are forced to disk only here, once the loop has ended; loadNumOfRows
			// repairs counts that lag the data.
			numRowsBuffer.force();
		}
	}


	/*
	 * Exports all of the data.  Could take a long time to complete.
	 */
	@SuppressWarnings("boxing") public synchronized void exportData(String directory){

		// Each record is a short key length, the key bytes, a long timestamp, a short value length
		// and the value bytes; importData reads this same format.
		File dir = new File(directory);
		if(!dir.isDirectory()){
			throw new IllegalArgumentException(directory + " is not a valid directory path");
		}

		String fileName = null;
		try {
			File file = new File(dir, EXPORT_FILE_NAME);
			fileName = file.getCanonicalPath();
			// Refuses to overwrite an earlier export.
			if(file.exists()){
				throw new RuntimeException("Cannot export, file:" + fileName + " already exists.");
			}
			try (DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))){
				TimestampHolder timestamp = new TimestampHolder();
				for(Map.Entry<Key, Row> keyRowEntry : keyToRow.entrySet()){
					if(shutdown){
						break;
					}
					Key key = keyRowEntry.getKey();
					byte[] keyArray = key.bytes;

					Row row = keyRowEntry.getValue();
					// get fills in the timestamp for this entry; a failed checksum returns null
					// and the entry is left out of the export.
					byte[] bytes = get(row, timestamp);
					if(bytes==null){
						continue; // an empty value
					}
					dos.writeShort(keyArray.length);
					dos.write(keyArray);
					if(logger.isDebugEnabled()){
						logger.debug("Exporting key:" + key + " value length:" + bytes.length);
					}
					dos.writeLong(timestamp.timestamp);
					dos.writeShort(bytes.length);
					dos.write(bytes);
				}
			}
		}
		catch(IOException e){
			throw new RuntimeException("Unable to export chronicle map data files:" + fileName, e);
		}
	}

	/*
	 * Import the data in the format written by exportData, keeping the exported timestamps.
	 */
	@SuppressWarnings("boxing") public synchronized void importData(String directory){

		File dir = new File(directory);
		if(!dir.isDirectory()){
			throw new IllegalArgumentException(directory + " is not a valid directory path");
		}

		File file = new File(dir, EXPORT_FILE_NAME);
		if(!file.exists()){
			throw new RuntimeException("File: " + file.getAbsolutePath() + " does not exist");
		}

		//startup any background threads
		start();

		// start runs first, so the counters have been rescanned and are flushed while records are
		// added.
		try (FileInputStream fis = new FileInputStream(file); BufferedInputStream bis = new BufferedInputStream(fis); DataInputStream dis = new DataInputStream(bis) ) {
			while(true){
				if(shutdown){
					break;
				}

				// Reads in the order exportData writes; an EOFException on the next record ends
				// the loop, and a record cut short at the end of the file ends it the same way.
				short keyLen = dis.readShort();
				byte[] keyArray = new byte[keyLen];
				dis.readFully(keyArray);
				String key = new String(keyArray);
				long updatedTimestamp = dis.readLong(); // updated timestamp
				short byteLength = dis.readShort();
				byte[] data = new byte[byteLength];
				dis.readFully(data);

				if(logger.isDebugEnabled()){
					logger.debug("Importing key:" + key + " value length:" + data.length);
				}
				// Keeps the exported timestamp rather than the current time.
				put(key, data, updatedTimestamp);
			}
		}
		catch(EOFException eof){
			// end of the export file
		}
		catch(FileNotFoundException e){
			throw new RuntimeException("File: " + file.getAbsolutePath() + " does not exist");
		}
		catch(IOException e){
			throw new RuntimeException("Could not import data: " + e.getMessage());
		}
	}

	/*
	 * Very expensive method for purging a massive chronicled map
	 */
	public int purge(Pattern regEx, long purgeTimestamp, int maxRecords, int maxSeconds){
		// One holder is reused to receive each matching entry's timestamp.
		TimestampHolder timestamp = new TimestampHolder();
		int numRecords = 0;
		// maxSeconds*1000 is computed as an int, so maxSeconds must stay at or below 2147483.
		long timeout = System.currentTimeMillis()+(maxSeconds*1000);
		int iterations = 0;
		for(Map.Entry<Key, Row> keyRowEntry : keyToRow.entrySet()){
			Key key = keyRowEntry.getKey();
			String keyString = new String(key.bytes);
			// find matches the pattern anywhere in the key, not only against the whole key.
			if(regEx.matcher(keyString).find()){
				Row row = keyRowEntry.getValue();
				try {
					get(row, timestamp);
				} catch (IOException e) {
					throw new RuntimeException("Could not purge:" + e.getMessage());
				}
				// The timestamp is set even when the checksum fails, so a corrupted entry is still
				// judged by its age; only the key mapping is removed, as in remove.
				if(timestamp.timestamp<purgeTimestamp){
					if(logger.isDebugEnabled()){
						logger.debug("Purging key: " + keyString);
					}
					keyToRow.remove(key);
					// Counts removals, not entries scanned, so maxRecords 10 stops right after the
					// tenth removal.
					if(++numRecords>=maxRecords){
						if(logger.isInfoEnabled()){
							logger.info("Ending purge due to maxRecords");
						}
						return numRecords;
					}
				}
			}
			// every 1000 entries, stop once maxSeconds have passed
			if(iterations++%1000==0 && System.currentTimeMillis() > timeout){
				if(logger.isInfoEnabled()){
					logger.info("Ending purge due to timeout");
				}
				return numRecords;
			}
		}
		return numRecords;
	}
}
