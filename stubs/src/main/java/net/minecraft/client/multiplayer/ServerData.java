// Stand-in for Minecraft's ServerData: a server entry (name and address).
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name;
    public String ip;

    public enum Type { LAN, REALM, OTHER }

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
    }
}
