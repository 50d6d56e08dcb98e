package com.fenmera.elocker.scanner;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// TCP server on 127.0.0.1:9201 that sends every scan read from the serial port to each connected client.
public class ScannerServer {

    private static final int PORT = 9201;

    private final SerialPort comPort;

    private final List<Socket> clients = new CopyOnWriteArrayList<>();

    public ScannerServer(SerialPort comPort) {
        this.comPort = comPort;
    }

    // Binds the port and accepts clients on a (non-daemon) thread that keeps the program running.
    public void init() throws IOException {
        ServerSocket serverSocket = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
        System.out.println("serve " + comPort.getSystemPortName() + " scans on port " + PORT);
        new Thread(() -> {
            while (true) {
                try {
                    clients.add(serverSocket.accept());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, "scanner-server").start();
    }

    // Sends the bytes as they are to every client; a client that fails is dropped.
    public void broadcast(byte[] data) {
        for (Socket client : clients) {
            try {
                client.getOutputStream().write(data);
                client.getOutputStream().flush();
            } catch (IOException e) {
                clients.remove(client);
                try {
                    client.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
