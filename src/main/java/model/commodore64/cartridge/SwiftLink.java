/*
 * A 6551-style serial port for the C64 that carries its bytes over TCP. A daemon thread reads the
 * socket into a queue. receive(), run each cycle and before every register read, moves one queued
 * byte into the data register, but only once the program has read the previous one. The command
 * register's DTR bit opens or closes the connection through setCommand(), which reset and eject
 * also use to drop it.
 */
package model.commodore64.cartridge;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

import model.commodore64.C64PLA;

/**
 * SwiftLink: a 6551 ACIA at $DE00-$DE03 (data, status, command, control) on a doubled clock.
 * While DTR (command bit 0) is on it holds a TCP connection to address, "host:port", set by the
 * swiftlink.address property; a received byte raises NMI while the receiver's interrupt (command
 * bit 1 clear) is enabled, until the status is read.
 */
public class SwiftLink extends Cartridge {
    /**
     * Indexed by the control register's low four bits, so 0 gives 115200 and 15 gives 38400.
     */
    private static final int[] BAUD = {115200, 100, 150, 219, 269, 300, 600, 1200, 2400, 3600, 4800, 7200, 9600, 14400, 19200, 38400};
    private static final int NMI_LINE = 2;
    public int baudRate = BAUD[0];
    public String statusString = "Disconnected";
    public String address = System.getProperty("swiftlink.address", "localhost:6400");
    private final LinkedBlockingQueue<Integer> received = new LinkedBlockingQueue<>();
    private Socket socket;
    private int status = 0x10, command, control, receiveData;

    public SwiftLink(C64PLA memory) {
        super(memory);
    }

    @Override
    public void readIO1() {
        // Loads a waiting byte first, so a status read already shows it and a data read returns
        // it.
        receive();
        switch (memory.cpu.AB & 3) {
            case 0:
                memory.data = receiveData;
                // Emptying the data register lets the next queued byte in.
                status &= ~0x08;
                break;
            case 1:
                // DSR and DCD read low while connected
                memory.data = status | (socket == null ? 0x60 : 0);
                // Reading the status clears its interrupt bit and releases this card's NMI line,
                // without touching other sources.
                status &= 0x7f;
                memory.mos6510.NMI.setState(NMI_LINE);
                break;
            case 2:
                memory.data = command;
                break;
            default:
                memory.data = control;
        }
    }

    @Override
    public void writeIO1() {
        switch (memory.cpu.AB & 3) {
            case 0:
                send(memory.data);
                break;
            case 1:
                // programmed reset
                setCommand(command & 0xe0);
                status &= ~0x04;
                break;
            case 2:
                setCommand(memory.data);
                break;
            default:
                control = memory.data;
                // For example, writing $1C selects BAUD[12], 9600.
                baudRate = BAUD[control & 15];
        }
    }

    private void setCommand(int value) {
        command = value;
        // Only a change of DTR acts, so writing the same DTR state again neither reopens nor
        // recloses.
        if ((value & 1) != 0 && socket == null) {
            open();
        } else if ((value & 1) == 0 && socket != null) {
            close();
        }
    }

    private void open() {
        String[] hostPort = address.split(":");
        try {
            // For "localhost:6400", split gives host "localhost" and port 6400.
            Socket connection = new Socket(hostPort[0], Integer.parseInt(hostPort[1]));
            Thread reader = new Thread(() -> {
                try {
                    // Runs until read returns -1 at end of stream, or throws when the socket is
                    // closed.
                    for (int b = connection.getInputStream().read(); b >= 0; b = connection.getInputStream().read()) {
                        received.add(b);
                    }
                } catch (IOException e) {
                    // the connection closed
                }
            });
            // A daemon thread does not keep the program running at exit.
            reader.setDaemon(true);
            reader.start();
            // Set only once connected; after a failure socket stays null and the message shows in
            // statusString, so setting DTR again retries.
            socket = connection;
            statusString = "Connected";
        } catch (IOException e) {
            statusString = e.getMessage();
        }
    }

    private void close() {
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        socket = null;
        statusString = "Disconnected";
    }

    private void send(int value) {
        if (socket != null) {
            try {
                socket.getOutputStream().write(value);
            } catch (IOException e) {
                statusString = e.getMessage();
            }
        }
    }

    /**
     * Moves the next byte received into the data register once it is empty.
     */
    private void receive() {
        // The queue is filled by the reader thread and emptied here, so it must be thread-safe.
        if ((status & 0x08) == 0 && !received.isEmpty()) {
            receiveData = received.poll();
            status |= 0x08;
            // DTR on with bit 1 clear: the receiver interrupt is enabled.
            if ((command & 3) == 1) {
                status |= 0x80;
                memory.mos6510.NMI.clearState(NMI_LINE);
            }
        }
    }

    @Override
    public void clockCycle() {
        receive();
    }

    @Override
    public void reset() {
        super.reset();
        setCommand(0);
        control = 0;
        status = 0x10;
        baudRate = BAUD[0];
    }

    @Override
    public void eject() {
        super.eject();
        setCommand(0);
    }

    @Override
    public String getName() {
        return "SwiftLink";
    }
}
