/*
 * Mutable state for one target server: whether it accepts joins, its soft cap, a pause flag and
 * the last known online count, which the dispatch tick turns into free slots as softCap minus
 * online.
 */
package fr.jalravik.queue.core;

public class QueueServer {
    private final String name;
    private boolean enabled;
    private int softCap;
    private boolean paused;
    /**
     * volatile, so a count written by setOnline on one thread is visible to the next read on
     * another; it starts at 0, so until setOnline is called the whole soft cap counts as free.
     */
    private volatile int online = 0;

    public QueueServer(String name, boolean enabled, int softCap, boolean paused) {
        this.name = name;
        this.enabled = enabled;
        this.softCap = softCap;
        this.paused = paused;
    }

    // Constructeur alternatif (la priorité n'est pas conservée)
    public QueueServer(String name, int softCap, int priority) {
        this.name = name;
        this.softCap = softCap;
        this.paused = false;
        this.enabled = true;
    }

    public String getName() { return name; }
    public boolean isEnabled() { return enabled; }
    public int getSoftCap() { return softCap; }
    public boolean isPaused() { return paused; }
    public int getOnline() { return online; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    /**
     * A soft cap below 1 becomes 1 and a negative online count becomes 0, whereas the constructors
     * store softCap unchecked.
     */
    public void setSoftCap(int softCap) { this.softCap = Math.max(1, softCap); }
    public void setPaused(boolean paused) { this.paused = paused; }
    public void setOnline(int online) { this.online = Math.max(0, online); }

    public boolean isOnline() {
        // Retourne toujours false
        return false;
    }
}
