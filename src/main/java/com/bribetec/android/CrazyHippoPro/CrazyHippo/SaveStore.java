package com.bribetec.android.CrazyHippoPro.CrazyHippo;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps an index file whose first byte is the slot count, plus one file per slot named
 * "<index>_<slotId>", e.g. "game2.sav_3".
 */
public class SaveStore {

    /**
     * Length of the big-endian int that follows the slot id byte in each slot file.
     */
    private static final int DATA_HEADER = 4;

    private String fileName = null;

    private int slotCount = 0;
	private int lastSlot = 0;

    private int dataLength = 0;

    /**
     * Opens the fixed "game2.sav" index; if it can't be read, writes a one-byte index with count
     * 0.
     */
    private SaveStore() {
        fileName = new String("game2.sav");
        try {
            FileInputStream fis = AppContext.getContext().openFileInput(fileName);
            slotCount = (byte) fis.read();
            fis.close();
        } catch (Exception e) {
            try {
                FileOutputStream fos = AppContext.getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
                fos.write(0);
                slotCount = 0;
                fos.close();
            } catch (Exception ex) {
                if (AppContext.debugEnabled) {
                }
            }
            if (AppContext.debugEnabled) {
            }
        }
    }

    private SaveStore(String id, boolean createNew) throws StoreMissingException {
        // Android private file names may not contain '/', so "a/b" becomes "aSb".
        String filename = id.replace('/', 'S');
        fileName = new String(filename);
        boolean exceptionOccurred = false;
        try {
            FileInputStream fis = AppContext.getContext().openFileInput(fileName);
            slotCount = (byte) fis.read();
            fis.close();
        } catch (Exception e) {
            exceptionOccurred = true;
            try {
                // Without createNew, a missing index ends in StoreMissingException.
                if (createNew) {
                    FileOutputStream fos = AppContext.getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
                    fos.write(0);
                    slotCount = 0;
                    fos.close();
                    exceptionOccurred = false;
                } else {
                    if (AppContext.debugEnabled) {
                    }
                }
            } catch (Exception ex) {
                exceptionOccurred = true;
                if (AppContext.debugEnabled) {
                }
            }
            if (AppContext.debugEnabled) {
            }
        }
        if (exceptionOccurred) {
            throw new StoreMissingException();
        }
    }

    /**
     * Returns a store only when its index exists or was created; otherwise throws
     * StoreMissingException.
     */
    public static SaveStore open(String publicId, boolean createNew) throws StoreMissingException
    {
        SaveStore preopened = null;
        StoreMissingException exc = null;
        try
        {
            preopened = new SaveStore(publicId, createNew);
        }
        catch (StoreMissingException sme)
        {
            if (AppContext.debugEnabled) {
            }
            exc = new StoreMissingException();
        }
        if (exc != null) {
            if (AppContext.debugEnabled) {
            }
            throw exc;
        }
        return preopened;
    }

    public int getSlotCount() throws StoreReadException {
        try {
            readSlotCount();
        } catch (Exception e) {
            throw new StoreReadException(e.toString());
        }
        return slotCount;
    }

    /**
     * read() gives -1 for an empty index, which counts as 0 slots.
     */
    private void readSlotCount() throws IOException {
        FileInputStream fis = AppContext.getContext().openFileInput(fileName);
        slotCount = fis.read();
        if (slotCount < 0) {
            slotCount = 0;
        }
        fis.close();
    }

    /**
     * Reads 4 bytes big-endian: 00 00 01 2C gives 300. Each missing byte at end of file reads as
     * 0xFF.
     */
    private int readInt(FileInputStream fis) throws IOException {
        byte[] buf = new byte[DATA_HEADER];
        for(int i = 0; i < buf.length; i++) {
            buf[i] = (byte)fis.read();
        }
        return (((buf[0] & 0xff) << 24) |
               ((buf[1] & 0xff) << 16) |
               ((buf[2] & 0xff) << 8) |
               (buf[3] & 0xff));
    }

    /**
     * Returns the int after the slot id byte; any read failure becomes StoreMissingException.
     */
    public int readSlotValue(int slotId) throws StoreMissingException {
        boolean exceptionOccurred = false;
        int record = 0;
        try {
            FileInputStream fis = AppContext.getContext().openFileInput(fileName + "_" + slotId);
            byte n = (byte) fis.read();
            record = readInt(fis);
            fis.close();
        } catch (Exception e) {
            exceptionOccurred = true;
        }
        if (exceptionOccurred) {
            throw new StoreMissingException();
        }
        return record;
    }

    public byte[] readSlotBytes(int slotId) {
        byte[] record = null;
        FileInputStream fis = null;
        try {
            fis = AppContext.getContext().openFileInput(fileName + "_" + slotId);
            lastSlot = (byte) fis.read();
            dataLength = readInt(fis);
            // Checked before allocating, so a damaged length can't demand a huge array; the method
            // returns null instead.
            if (dataLength < 0 || dataLength > fis.available()) {
                throw new IOException("Invalid slot data length: " + dataLength);
            }
            record = new byte[dataLength];
            fis.read(record, 0, dataLength);
            fis.close();
        } catch (Exception e) {
            if (AppContext.debugEnabled) {
            }
            record = null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {}
            }
        }
        return record;
    }

    /**
     * Rewrites slot slotId only when the index already counts at least one slot; the index byte is
     * written back unchanged.
     */
    public void save(int slotId, byte[] data, int offset, int length) {
        try {
            readSlotCount();
            if (slotCount > 0) {

                FileOutputStream fos = null;
                try {
					fos = AppContext.getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
					fos.write(slotCount);
					writeRecord(slotId, data, offset, length);
				}
				catch (Exception ex) {
				}
				finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        }
                        catch (Exception ex) {
                			fos = null;
						}
                    }
                }
			}
			else {
				if (AppContext.debugEnabled) {
				}
			}
		}
		catch (Exception e) {
			if (AppContext.debugEnabled) {
			}
		}
	}

	/**
	 * Writes the data as slot count+1, so slots start at 1, and returns that number, or 0 if the
	 * index can't be read or the slot can't be written.
	 */
	public int append(byte[] data, int offset, int length) {
		try {
			readSlotCount();
		}
		catch (Exception ex) {
			if (AppContext.debugEnabled) {
			}
			return 0;
		}
		FileOutputStream fos = null;
		try {
			lastSlot = slotCount + 1;
			writeRecord(lastSlot, data, offset, length);
			// Opening truncates the index, so it is opened only once the slot is written.
			fos = AppContext.getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
			// write(int) keeps only the low 8 bits, so a count of 256 is stored as 0.
			fos.write(slotCount + 1);			
		}
		catch (Exception e) {
			if (AppContext.debugEnabled) {
			}
			return 0;
		}
		finally {
			if (fos != null) {
				try {
					fos.close();
				}
				catch (IOException ex) {
				}
			}
		}
		slotCount = lastSlot;
		return lastSlot;
	}

    // Slot file layout: slot id byte, 4-byte big-endian length, then the data.
    private void writeRecord(int slotId, byte[] data, int offset, int length) throws IOException {
        FileOutputStream fos = null;
        try {
            String slotName = fileName + "_" + slotId;
            fos = AppContext.getContext().openFileOutput(slotName, Context.MODE_PRIVATE);
            // Only the low 8 bits of slotId are stored.
            fos.write(slotId);
            byte[] header = new byte[DATA_HEADER];
            // Example: length 300 gives header bytes 00 00 01 2C.
            dataLength = length;
            header[0] = (byte)(dataLength >> 24);
            header[1] = (byte)(dataLength >> 16);
            header[2] = (byte)(dataLength >> 8);
            header[3] = (byte)dataLength;
            fos.write(header);
            fos.write(data, offset, length);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {}
            }
        }
    }

    /**
     * Nothing to do: every write closes its file before returning.
     */
    public void flush() { }

    /**
     * Nothing to release, for the same reason as flush.
     */
    public void close() { }
}
