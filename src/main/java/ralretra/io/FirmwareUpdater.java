/*
 * Writes a website, a script program and system firmware into a module's flash over the serial
 * port, and reports each stage and its progress to the inherited listener. Each public method
 * waits for the port, opens it, sends an erase command, streams the data and then restarts the
 * module. Every write is followed by a one-byte reply. Flash data goes out in batches built as a
 * count byte, a 32-bit big-endian address and up to eleven four-byte words, which writeFlashWords
 * sends and checks for a 0xFF reply. The listener receives PROGRESS_NEW with a "MAX" value,
 * PROGRESS_UPDATE with "PROG" values, and then PROGRESS_END or PROGRESS_CANCEL. uploadWebsite
 * finishes by calling uploadProgram on the same open port.
 */
package ralretra.io;

import ralretra.DSLog;
import ralretra.exception.FirmwareProgramException;
import ralretra.exception.SerialPortDoesNotExistException;
import ralretra.io.IOMessageTypes.IOMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Uses the serial helpers and the listener field it inherits. Each public method opens and closes
 * the port itself, and it switches the module between bootloader and application with
 * RUN_BOOTLOADER and RUN_APPLICATION.
 */
public class FirmwareUpdater extends ModuleSerialPort
{
    /**
     * 524288 bytes is 512 × 1024, or 131072 four-byte words. updateFirmware walks exactly this
     * many bytes and uses it as the progress maximum.
     */
    private final int flashSize = 524288;

    /**
     * Creates a firmware updater.
     *
     * @param listener the listener that receives I/O status updates
     */
    public FirmwareUpdater(IONotificationListener listener)
    {
        super(listener);
    }

    /**
     * Uploads a web site to the module, followed by a program.
     *
     * @param websiteBytes the (binary encoded) web page
     * @param websiteSize the length of the web page in bytes
     * @param programBytes the (binary encoded) script
     * @param programSize the length of the script in bytes
     */
    public final void uploadWebsite(byte[] websiteBytes, int websiteSize, byte[] programBytes, int programSize) throws FirmwareProgramException
    {
        try
        {
            // The port must exist before openPort is tried. If it doesn't, the lookup failure
            // becomes a FirmwareProgramException whose detail carries the original message.
            waitForPort();
        } catch (SerialPortDoesNotExistException ex)
        {
            FirmwareProgramException e = new FirmwareProgramException("Serial port does not exist.");
            e.detail = ex.getMessage();
            throw e;
        }
        try
        {
            openPort(Module.getModuleName());
            listener.ioStatusUpdate("Erasing old Website", IOMessage.INFO, null);
            try
            {
                // The one-byte reply is read so the upload can't start while the erase is still
                // running. Its value is not inspected.
                writeCommand(buildCommand(CMD.WEB_ERASE.code));
                readBytes(1);
            }
            catch (IOException se)
            {
                closePort();
                FirmwareProgramException e = new FirmwareProgramException(se.getMessage());
                e.detail = "Error erasing - serial port unavailable";
                throw e;
            }

            listener.ioStatusUpdate("Uploading new Website", IOMessage.INFO, null);
            // This map also goes out with PROGRESS_CANCEL if the upload is abandoned.
            HashMap<String, Long> props = new HashMap<>();
            props.put("MAX", (long) websiteSize);
            listener.ioStatusUpdate(null, IOMessage.PROGRESS_NEW, props);
            // ndx advances 256 bytes per pass, one loaded group per program command.
            int ndx = 0;
            boolean failed = false;
            while (ndx < websiteSize)
            {
                int start = ndx;
                try
                {
                    // Six loads of 43, 43, 43, 43, 43 and 41 bytes make 256 bytes. On the second
                    // pass, start is 256 and the loads cover bytes 256 to 511. websiteBytes must
                    // reach past the last full group, because every pass copies all 256 bytes.
                    writeWebBlock(ndx, 43, websiteBytes);
                    ndx += 43;
                    writeWebBlock(ndx, 43, websiteBytes);
                    ndx += 43;
                    writeWebBlock(ndx, 43, websiteBytes);
                    ndx += 43;
                    writeWebBlock(ndx, 43, websiteBytes);
                    ndx += 43;
                    writeWebBlock(ndx, 43, websiteBytes);
                    ndx += 43;
                    writeWebBlock(ndx, 41, websiteBytes);
                    ndx += 41;
                }
                catch (FirmwareProgramException se)
                {
                    closePort();
                    listener.ioStatusUpdate(null, IOMessage.PROGRESS_CANCEL, props);
                    throw se;
                }
                try
                {
                    // have the module program the loaded blocks at the start address
                    byte[] data = new byte[17];
                    // The WEB_PROG_BLOCK header fills the front of a 17-byte frame, and bytes 14
                    // to 16 carry start as a 24-bit big-endian address. For example, start 768
                    // (0x000300) is sent as 0x00, 0x03, 0x00.
                    System.arraycopy(buildCommand(CMD.WEB_PROG_BLOCK.code), 0, data, 0, buildCommand(CMD.WEB_PROG_BLOCK.code).length);
                    data[14] = (byte)(start >> 16);
                    data[15] = (byte)(start >> 8);
                    data[16] = (byte)start;

                    writeCommand(data);
                    byte[] responseArray = readBytes(1);
                    // A zero reply means the module did not program the group. The progress bar is
                    // cancelled, an error such as "Failed at 0x000300" is posted and the loop
                    // stops. PROGRESS_END is then skipped, but the program upload below still
                    // runs.
                    if (responseArray[0] == 0)
                    {
                        listener.ioStatusUpdate(null, IOMessage.PROGRESS_CANCEL, props);
                        listener.ioStatusUpdate((String.format("Failed at 0x%06X", start)), IOMessage.ERROR, null);

                        failed = true;
                        break;
                    }
                }
                catch (IOException se)
                {
                    closePort();
                    listener.ioStatusUpdate(null, IOMessage.PROGRESS_CANCEL, props);
                    FirmwareProgramException e = new FirmwareProgramException(se.getMessage());
                    e.detail = "Error uploading -- " + se.getMessage();
                    throw e;
                }
            }
            if (!failed)
            {
                listener.ioStatusUpdate(null, IOMessage.PROGRESS_END, null);
            }
            // The port is still open here. uploadProgram erases and writes the script, then closes
            // the port during its reboot step.
            uploadProgram(programSize, programBytes);
        }
        catch (IOException se)
        {
            // Reached when openPort fails, since the inner catches handle the erase and upload I/O
            // themselves.
            FirmwareProgramException e = new FirmwareProgramException(se.getMessage());
            e.detail = "Error erasing - serial port unavailable";
            throw e;
        }
        catch (FirmwareProgramException te)
        {
            throw te;
        }
    }

    private void writeWebBlock(int index, int length, byte[] data) throws FirmwareProgramException //for Website
    {
        try
        {
            // The frame is the WEB_LOAD_BLOCK header, then byte 14 with the low eight bits of
            // index, byte 15 with length, and the payload from byte 16. For example, index 300 is
            // sent as 0x2C.
            byte[] blockData = new byte[length + 16];
            System.arraycopy(buildCommand(CMD.WEB_LOAD_BLOCK.code), 0, blockData, 0, buildCommand(CMD.WEB_LOAD_BLOCK.code).length);
            blockData[14] = (byte) index;
            blockData[15] = (byte) length;

            for (int i = 0; i < length; i++)
            {
                // index is advanced while copying, so after the loop it equals the original index
                // plus length, which is the byte count reported as "PROG".
                blockData[i + 16] = data[index++];
            }

            writeCommand(blockData);
            HashMap<String, Long> props = new HashMap<>();
            props.put("PROG", (long) index);
            synchronized (props)
            {
                listener.ioStatusUpdate(null, IOMessage.PROGRESS_UPDATE, props);
            }
            // Waits for the module's one-byte acknowledgement before the next block is sent. The
            // value is not checked.
            readBytes(1);
        }
        catch (IOException se)
        {
            FirmwareProgramException e = new FirmwareProgramException(se.getMessage());
            e.detail = "Error uploading web page - serial port unavailable";
            throw e;
        }
    }

    /**
     * Erases the script area and writes programBytes as flash words starting at 0x9D070000. It
     * skips words equal to 0xFFFFFFFF, so they stay erased, and starts a new addressed batch after
     * each gap. It then reboots the module through its bootloader into the application.
     * bytesLength is expected to be a multiple of four, because each pass reads four bytes from
     * ndx.
     */
    private void uploadProgram(int bytesLength, byte[] programBytes) throws FirmwareProgramException
    {
        byte[] batch;
        HashMap<String, Long> props;
        int ndx = 0;
        int base_offset = 0;
        long encOffset = 0;

        // Holds one batch: index 0 is the word count and indices 1 to 4 hold the address. Each
        // word adds four more bytes.
        List<Byte> programList = new ArrayList<>();
        listener.ioStatusUpdate("Erasing old program", IOMessage.INFO, null);
        try
        {
            // The one-byte reply is awaited so programming does not overlap the erase.
            writeCommand(buildCommand(CMD.DSCRIPT_ERASE.code));
            readBytes(1);
        }
        catch (IOException se)
        {
            closePort();
            FirmwareProgramException e = new FirmwareProgramException(se.getMessage());
            e.detail = "Error erasing program - serial port unavailable";
            throw e;
        }

        listener.ioStatusUpdate("Uploading new program", IOMessage.INFO, null);
        props = new HashMap<>();
        props.put("MAX", (long) bytesLength);
        listener.ioStatusUpdate(null, IOMessage.PROGRESS_NEW, props);
        programList.clear();
        // A count of zero marks that the next word must start a fresh batch with its own address.
        programList.add((byte) 0);
        int flashWord;

        while (ndx < bytesLength)
        {
            if (programList.get(0) == (byte) 0)
            {    // set the address
                // a skipped word leaves the address of an empty batch behind, so start afresh
                programList.clear();
                programList.add((byte) 0);
                base_offset = ndx;
                // The address is the word's offset plus 0x9D000000 plus 0x70000, taken as an
                // unsigned 32-bit value. For example, base_offset 88 gives 0x9D070058.
                encOffset = Integer.toUnsignedLong(base_offset + 0x9d000000 + 0x70000);

                programList.add((byte) (encOffset >> 24));
                programList.add((byte) (encOffset >> 16));
                programList.add((byte) (encOffset >> 8));
                programList.add((byte) encOffset);
            }

            // The four file bytes are read least significant first. For example, 0x78, 0x56, 0x34,
            // 0x12 give flashWord 0x12345678.
            flashWord = ((programBytes[ndx + 3] & 0xFF) << 8) | (programBytes[ndx + 2] & 0xFF);
            flashWord = (flashWord << 8) | (programBytes[ndx + 1] & 0xFF);
            flashWord = (flashWord << 8) | (programBytes[ndx + 0] & 0xFF);
            ndx += 4;

            // Such a word needs no programming after the erase. Any pending batch is flushed first
            // so its words keep their contiguous address.
            if (flashWord == 0xFFFFFFFF)
            { 	// a fully-erased block, so ignore it
                if (programList.get(0) > (byte) 0)
                {    // make sure we finish writing the block
                    try
                    {
                        batch = ArrayUtils.toPrimitive(programList.toArray(new Byte[0]));
                        // ndx is already past the skipped word, so the progress value includes it.
                        writeFlashWords(encOffset, batch, CMD.PROGRAM_WORD.code, ndx);
                    }
                    catch (FirmwareProgramException e)
                    {
                        closePort();
                        Logger.getLogger(ModuleSerialPort.class.getName()).log(Level.SEVERE, null, e);
                        listener.ioStatusUpdate(null, IOMessage.PROGRESS_CANCEL, props);
                        throw e;
                    }

                    programList.clear();
                    programList.add((byte) 0);
                }

                // The count is now zero, so the next non-blank word opens a new batch at its own
                // address.
                continue;
            }

            // The word is stored most significant byte first, so 0x12345678 becomes 0x12, 0x34,
            // 0x56, 0x78 in the batch.
            programList.add((byte) (flashWord >> 24));
            programList.add((byte) (flashWord >> 16));
            programList.add((byte) (flashWord >> 8));
            programList.add((byte) flashWord);
            programList.set(0, (byte) (programList.get(0) + 1));

            // A count of 11 means eleven words are held. The batch is then 1 count byte, 4 address
            // bytes and 44 data bytes, 49 bytes in all.
            if (programList.get(0) == (byte) 11)
            {
                try
                {
                    batch = ArrayUtils.toPrimitive(programList.toArray(new Byte[0]));
                    writeFlashWords(encOffset, batch, CMD.PROGRAM_WORD.code, ndx);
                }
                catch (FirmwareProgramException e)
                {
                    closePort();
                    Logger.getLogger(ModuleSerialPort.class.getName()).log(Level.SEVERE, null, e);
                    listener.ioStatusUpdate(null, IOMessage.PROGRESS_CANCEL, props);
                    throw e;
                }

                programList.clear();
                programList.add((byte) 0);
            }
        }
        // Sends the words left over when the data ends mid-batch, for example 3 words when the
        // last batch holds three.
        if (programList.get(0) > (byte) 0)
        {    // finish writing any partial block
            try
            {
                batch = ArrayUtils.toPrimitive(programList.toArray(new Byte[0]));
                writeFlashWords(encOffset, batch, CMD.PROGRAM_WORD.code, ndx);
            }
            catch (FirmwareProgramException e)
            {
                closePort();
                Logger.getLogger(ModuleSerialPort.class.getName()).log(Level.SEVERE, null, e);
                listener.ioStatusUpdate(null, IOMessage.PROGRESS_CANCEL, props);
                throw e;
            }

        }
        listener.ioStatusUpdate(null, IOMessage.PROGRESS_END, null);
        listener.ioStatusUpdate("Rebooting Module", IOMessage.INFO, null);
        try
        {
            // The module is first switched to its bootloader and the port is closed. The code then
            // waits for the port to come back, reopens it and sends RUN_APPLICATION to start the
            // new program.
            writeCommand(buildCommand(CMD.RUN_BOOTLOADER.code));
            closePort();

            try
            {
                waitForPort();
            } catch (SerialPortDoesNotExistException ex)
            {
                FirmwareProgramException e = new FirmwareProgramException("Serial port does not exist.");
                e.detail = ex.getMessage();
                throw e;
            }
            openPort(Module.getModuleName());
            writeCommand(buildCommand(CMD.RUN_APPLICATION.code));
            closePort();

        }
        catch (IOException se)
        {
            FirmwareProgramException e = new FirmwareProgramException(se.getMessage());
            e.detail = "Error rebooting module - Serial port unavailable";
            closePort();
            throw e;
        }
        listener.ioStatusUpdate("Done!", IOMessage.DONE, null);
    }

    /**
     * Prepends the command header for type to the batch, sends it and reports ndx as progress. It
     * then requires a single 0xFF reply, and any other byte becomes a FirmwareProgramException
     * naming offset.
     */
    private void writeFlashWords(long offset, byte[] data, int type, int ndx) throws FirmwareProgramException
    {
        byte[] header = buildCommand(type);
        byte[] writeData = new byte[header.length + data.length];
        System.arraycopy(header, 0, writeData, 0, header.length);
        System.arraycopy(data, 0, writeData, header.length, data.length);

        try
        {
            writeCommand(writeData);

            HashMap<String, Long> props = new HashMap<>();
            props.put("PROG", (long) ndx);
            synchronized (props)
            {
                listener.ioStatusUpdate(null, IOMessage.PROGRESS_UPDATE, props);
            }
            byte[] responseArray = readBytes(1);
            // Only 0xFF counts as success. A read failure is turned into the exception in the
            // catch below.
            if (responseArray[0] != (byte) 0xFF)
            {
                FirmwareProgramException e = new FirmwareProgramException();
                // offset is a long holding the 32-bit batch address, so it prints with at least
                // two hex digits, for example 0x9D070058.
                e.detail = String.format("Flash Program failed at address 0x%02X", offset);
                throw e;
            }
        }
        catch (IOException se)
        {
            FirmwareProgramException e = new FirmwareProgramException(se.getMessage());
            e.detail = String.format("Serial port unavailable during program command. Flash Program failed at address 0x%02X",
                    offset);
            throw e;
        }
    }

    /**
     * Programs an encrypted firmware image. The image length is read from
     * bytes 8 to 11 of the buffer and the image data starts at byte 12.
     *
     * @param buffer the (binary encoded) encrypted firmware
     */
    public final void programEncryptedFirmware(byte[] buffer) throws FirmwareProgramException
    {
        // Puts the module into its bootloader, erases flash using fields copied from the image
        // header, and writes the image words unchanged starting at 0x9D009000. It then sends
        // RUN_APPLICATION and waits for the port to reappear.
        byte[] data;
        byte[] batch;
        HashMap<String, Long> props;
        int ndx = 0;
        long startIndex = 0;
        long encOffset = 0;

        List<Byte> programList = new ArrayList<>();
        listener.ioStatusUpdate("Updating system firmware.", IOMessage.INFO, null);
        listener.ioStatusUpdate("Erasing Flash", IOMessage.INFO, null);

        // Clears the inherited port reference before waitForPort and openPort set up a fresh
        // connection.
        serialPort = null;

        try
        {
            waitForPort();
        } catch (SerialPortDoesNotExistException ex)
        {
            FirmwareProgramException e = new FirmwareProgramException("Serial port does not exist.");
            e.detail = ex.getMessage();
            throw e;
        }
        // first, switch the module into its bootloader
        try
        {
            openPort(Module.getModuleName());
            // No reply is read after RUN_BOOTLOADER. The port is closed and reopened once it is
            // available again.
            writeCommand(buildCommand(CMD.RUN_BOOTLOADER.code));
        }
        catch (IOException se)
        {
            closePort();
            FirmwareProgramException e = new FirmwareProgramException(se.getMessage());
            e.detail = "Failed to run bootloader - Serial port unavailable";
            throw e;
        }

        closePort();
        // Bytes 8 to 11 hold the image length big-endian. For example, 0x00, 0x01, 0x00, 0x00
        // gives 65536.
        long bytesLength = ((long) (buffer[8] & 0xFF) << 8 | buffer[9] & 0xFF) << 8 | buffer[10] & 0xFF;
        bytesLength = bytesLength << 8 | buffer[11] & 0xFF;
        // The FLASH_ERASE header is followed by eight bytes copied from buffer[4] to buffer[11],
        // the second four being the length. This makes a 22-byte frame.
        data = new byte[22];
        System.arraycopy(buildCommand(CMD.FLASH_ERASE.code), 0, data, 0, buildCommand(CMD.FLASH_ERASE.code).length);
        data[14] = buffer[4];
        data[15] = buffer[5];
        data[16] = buffer[6];
        data[17] = buffer[7];
        data[18] = buffer[8];
        data[19] = buffer[9];
        data[20] = buffer[10];
        data[21] = buffer[11];

        try
        {
            // The module may still be restarting into its bootloader, so the port is awaited again
            // before the erase.
            waitForPort();
        } catch (SerialPortDoesNotExistException ex)
        {
            FirmwareProgramException e = new FirmwareProgramException("Serial port does not exist.");
            e.detail = ex.getMessage();
            throw e;
        }
        try
        {
            openPort(Module.getModuleName());
            writeCommand(data);
            // wait for the programmer to report that all was well with the erase
            readBytes(1);
        }
        catch (IOException se)
        {
            closePort();
            FirmwareProgramException e = new FirmwareProgramException(se.getMessage());
            e.detail = "Failed to erase flash - Serial port unavailable";
            throw e;
        }

        listener.ioStatusUpdate("Programming Flash", IOMessage.INFO, null);

        programList.clear();
        programList.add((byte) 0);
        props = new HashMap<>();
        props.put("MAX", bytesLength);
        listener.ioStatusUpdate(null, IOMessage.PROGRESS_NEW, props);

        // have the programmer program the block
        while (ndx < bytesLength)
        {
            // Every flush resets the list to just the zero count, so no clear is needed before the
            // address is appended.
            if (programList.get(0) == (byte) 0)
            {    // set the address

                startIndex = ndx;
                // For example, ndx 44 gives 44 + 0x9D000000 + 0x9000 = 0x9D00902C.
                encOffset = Integer.toUnsignedLong((int) startIndex + 0x9d000000 + 0x9000);

                programList.add((byte) ((encOffset >> 24) & 0xFF));
                programList.add((byte) ((encOffset >> 16) & 0xFF));
                programList.add((byte) ((encOffset >> 8) & 0xFF));
                programList.add((byte) (encOffset & 0xFF));
            }
            // Image bytes are copied as they are, with no reordering and no blank-word skipping.
            // Data is read from buffer[12] up to buffer[11 + bytesLength], so bytesLength should
            // be a multiple of four.
            programList.add(buffer[12 + ndx++]);
            programList.add(buffer[12 + ndx++]);
            programList.add(buffer[12 + ndx++]);
            programList.add(buffer[12 + ndx++]);

            programList.set(0, (byte) (programList.get(0) + 1));
            // Eleven words fill a batch, which is sent with the encrypted-word command.
            if (programList.get(0) == (byte) 11)
            {
                try
                {
                    batch = ArrayUtils.toPrimitive(programList.toArray(new Byte[0]));
                    writeFlashWords(encOffset, batch, CMD.PROGRAM_ENCRYPTED_WORD.code, ndx);
                }
                catch (FirmwareProgramException e)
                {
                    closePort();
                    listener.ioStatusUpdate(null, IOMessage.PROGRESS_CANCEL, props);
                    Logger.getLogger(ModuleSerialPort.class.getName()).log(Level.SEVERE, null, e);
                    DSLog.writeError(e.getMessage());
                    throw e;
                }

                programList.clear();
                programList.add((byte) 0);
            }
        }
        if (programList.get(0) > (byte) 0)
        {    // finish writing any partial block
            try
            {
                batch = ArrayUtils.toPrimitive(programList.toArray(new Byte[0]));
                writeFlashWords(encOffset, batch, CMD.PROGRAM_ENCRYPTED_WORD.code, ndx);
            }
            catch (FirmwareProgramException e)
            {
                closePort();
                listener.ioStatusUpdate(null, IOMessage.PROGRESS_CANCEL, props);
                Logger.getLogger(ModuleSerialPort.class.getName()).log(Level.SEVERE, null, e);
                throw e;
            }

            programList.clear();
            programList.add((byte) 0);
        }

        // "Done!" is posted before the reboot command is sent.
        listener.ioStatusUpdate(null, IOMessage.PROGRESS_END, null);
        listener.ioStatusUpdate("Done!", IOMessage.DONE, null);

        listener.ioStatusUpdate("Rebooting Module", IOMessage.INFO, null);
        try
        {
            // A failure here is only logged and the port closed, so the method still goes on to
            // wait for the port.
            writeCommand(buildCommand(CMD.RUN_APPLICATION.code));
        }
        catch (IOException se)
        {
            Logger.getLogger(ModuleSerialPort.class.getName()).log(Level.SEVERE, null, se);
            closePort();
        }
        closePort();
        try
        {
            // Returns once the port exists again, leaving it closed.
            waitForPort();
        } catch (SerialPortDoesNotExistException ex)
        {
            FirmwareProgramException e = new FirmwareProgramException("Serial port does not exist.");
            e.detail = ex.getMessage();
            throw e;
        }
    }

    /**
     * Updates the module's system firmware.
     *
     * @param contents the (binary encoded) new firmware
     */
    public final void updateFirmware(byte[] contents) throws FirmwareProgramException
    {
        // Puts the module into its bootloader, erases flash, writes flashSize bytes of contents as
        // words from 0x9D009000 while skipping 0xFFFFFFFF words, and then sends RUN_APPLICATION.
        byte[] batch;
        HashMap<String, Long> props;
        int flashWord;
        int ndx = 0;
        int startIndex = 0;
        long encOffset = 0;

        List<Byte> programList = new ArrayList<>();
        listener.ioStatusUpdate("Updating system firmware.", IOMessage.INFO, null);
        listener.ioStatusUpdate("Running Bootloader", IOMessage.INFO, null);

        try
        {
            waitForPort();
        } catch (SerialPortDoesNotExistException ex)
        {
            FirmwareProgramException e = new FirmwareProgramException("Serial port does not exist.");
            e.detail = ex.getMessage();
            throw e;
        }
        // first, switch the module into its bootloader
        try
        {
            openPort(Module.getModuleName());
            writeCommand(buildCommand(CMD.RUN_BOOTLOADER.code));
            // The port is closed so it can be reopened after the module restarts into its
            // bootloader.
            closePort();
        }
        catch (IOException se)
        {
            closePort();
            FirmwareProgramException e = new FirmwareProgramException(se.getMessage());
            e.detail = "Failed to run bootloader - Serial port unavailable";
            throw e;
        }

        try
        {
            waitForPort();
        } catch (SerialPortDoesNotExistException ex)
        {
            FirmwareProgramException e = new FirmwareProgramException("Serial port does not exist.");
            e.detail = ex.getMessage();
            throw e;
        }
        listener.ioStatusUpdate("Erasing Flash", IOMessage.INFO, null);
        try
        {
            openPort(Module.getModuleName());
            // Unlike the encrypted path, this erase is sent as the bare header with no range
            // fields. The one-byte reply is awaited before programming.
            writeCommand(buildCommand(CMD.FLASH_ERASE.code));
            readBytes(1);
        }
        catch (IOException se)
        {
            closePort();
            FirmwareProgramException e = new FirmwareProgramException(se.getMessage());
            e.detail = "Failed to erase firmware - Serial port unavailable";
            throw e;
        }

        listener.ioStatusUpdate("Programming Flash", IOMessage.INFO, null);

        programList.clear();
        programList.add((byte) 0);
        props = new HashMap<>();
        // Progress is measured against the whole flash size, not the length of contents.
        props.put("MAX", (long) flashSize);
        listener.ioStatusUpdate(null, IOMessage.PROGRESS_NEW, props);

        // contents must hold at least flashSize bytes, since the loop reads up to index flashSize
        // - 1.
        while (ndx < flashSize)
        {    // note: assume the file fits in flash (risky, obviously!)
            if (programList.get(0) == (byte) 0)
            {    // set the address
                programList.clear();
                programList.add((byte) 0);

                startIndex = ndx;
                // ndx 0 gives 0x9D009000, and each word advances the address by four.
                encOffset = Integer.toUnsignedLong(startIndex + 0x9d000000 + 0x9000);

                programList.add((byte) ((encOffset >> 24) & 0xFF));
                programList.add((byte) ((encOffset >> 16) & 0xFF));
                programList.add((byte) ((encOffset >> 8) & 0xFF));
                programList.add((byte) (encOffset & 0xFF));
            }

            // Words are assembled least significant byte first, as in uploadProgram.
            flashWord = ((contents[ndx + 3] & 0xFF) << 8) | (contents[ndx + 2] & 0xFF);
            flashWord = (flashWord << 8) | (contents[ndx + 1] & 0xFF);
            flashWord = (flashWord << 8) | (contents[ndx + 0] & 0xFF);
            ndx += 4;

            // Blank words are skipped after flushing any pending batch, so runs of erased flash
            // are never sent.
            if (flashWord == 0xFFFFFFFF)
            { 	// a fully-erased block, so ignore it
                if (programList.get(0) > (byte) 0)
                {    // make sure we finish writing the block
                    try
                    {
                        batch = ArrayUtils.toPrimitive(programList.toArray(new Byte[0]));
                        writeFlashWords(encOffset, batch, CMD.PROGRAM_WORD.code, ndx);
                    }
                    catch (FirmwareProgramException e)
                    {
                        closePort();
                        listener.ioStatusUpdate(null, IOMessage.PROGRESS_CANCEL, props);
                        Logger.getLogger(ModuleSerialPort.class.getName()).log(Level.SEVERE, null, e);
                        throw e;
                    }
                    programList.clear();
                    programList.add((byte) 0);
                }
                continue;
            }

            programList.add((byte) (flashWord >> 24));
            programList.add((byte) (flashWord >> 16));
            programList.add((byte) (flashWord >> 8));
            programList.add((byte) flashWord);
            programList.set(0, (byte) (programList.get(0) + 1));

            if (programList.get(0) == (byte) 11)
            {	// should write to flash
                try
                {
                    batch = ArrayUtils.toPrimitive(programList.toArray(new Byte[0]));
                    writeFlashWords(encOffset, batch, CMD.PROGRAM_WORD.code, ndx);
                }
                catch (FirmwareProgramException e)
                {
                    closePort();
                    listener.ioStatusUpdate(null, IOMessage.PROGRESS_CANCEL, props);
                    Logger.getLogger(ModuleSerialPort.class.getName()).log(Level.SEVERE, null, e);
                    throw e;
                }
                programList.clear();
                programList.add((byte) 0);
            }
        }

        if (programList.get(0) > (byte) 0)
        {    // finish writing any partial block
            try
            {
                batch = ArrayUtils.toPrimitive(programList.toArray(new Byte[0]));
                writeFlashWords(encOffset, batch, CMD.PROGRAM_WORD.code, ndx);
            }
            catch (FirmwareProgramException e)
            {
                closePort();
                listener.ioStatusUpdate(null, IOMessage.PROGRESS_CANCEL, props);
                Logger.getLogger(ModuleSerialPort.class.getName()).log(Level.SEVERE, null, e);
                throw e;
            }
            programList.clear();
            programList.add((byte) 0);
        }
        listener.ioStatusUpdate(null, IOMessage.PROGRESS_END, null);
        listener.ioStatusUpdate("Firmware updated!", IOMessage.DONE, null);

        listener.ioStatusUpdate("Rebooting module", IOMessage.INFO, null);
        try
        {
            // The port opened for the erase is still open, and RUN_APPLICATION is written to it
            // after this wait.
            waitForPort();
        } catch (SerialPortDoesNotExistException ex)
        {
            FirmwareProgramException e = new FirmwareProgramException("Serial port does not exist.");
            e.detail = ex.getMessage();
            throw e;
        }
        try
        {
            writeCommand(buildCommand(CMD.RUN_APPLICATION.code));
            closePort();
        }
        catch (IOException e)
        {
            closePort();
            FirmwareProgramException ex = new FirmwareProgramException(e.getMessage());
            ex.detail = "Failed to reboot module.";
            throw ex;
        }
        listener.ioStatusUpdate("Done!", IOMessage.DONE, null);
    }
}
