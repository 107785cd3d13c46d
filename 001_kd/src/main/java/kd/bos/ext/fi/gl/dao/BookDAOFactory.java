package kd.bos.ext.fi.gl.dao;

public class BookDAOFactory {

    /**
     * The books of every app are read through its book registration, so one DAO serves them all.
     */
    public static BookDAO getBookDAO(String bizAppNumber) {
        return new BookDAO();
    }
}
