/*
 * Plain holder for one SUB_PATH row, a row id plus a path string, which SubPathDao binds and reads
 * through these accessors.
 */
package com.ralbetec.onclan.dao;

/** Entity mapped to table SUB_PATH: an MQTT path subscribed to. */
public class SubPath {

    private Long id;
    private String path;

    public SubPath() {
    }

    public SubPath(Long id) {
        this.id = id;
    }

    /**
     * SubPathDao.readEntity uses this constructor, passing id and then path.
     */
    public SubPath(Long id, String path) {
        this.id = id;
        this.path = path;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
