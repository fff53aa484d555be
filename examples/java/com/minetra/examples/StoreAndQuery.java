/*
 * Creates a federation in the folder named by the first argument, then opens a driver and a
 * superuser session on its bootstrap file. Inside one transaction it makes a database, adds a
 * "books" library under the root, parses an XML string into a document there and prints what an
 * XQuery over that library returns, before committing and closing in the reverse order of opening.
 */
package com.minetra.examples;

import java.io.File;

import org.w3c.dom.ls.LSInput;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

/**
 * Makes a federation in a new folder, stores a document in a library of a new database and
 * prints the titles a query finds: {@code java com.minetra.examples.StoreAndQuery FOLDER}.
 */
public class StoreAndQuery {

    public static void main(String[] args) {
        File folder = new File(args[0]);
        folder.mkdirs();
        String boot = new File(folder, "fed.boot").getPath();
        MinetraDriverFactory.getFederationFactory().createFederation(boot, new File(folder, "log").getPath(), 8192,
                "secret");
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(boot);
        driver.init(100);
        MinetraSessionIf session = driver.createSession();
        session.connect("superuser", "secret", null);
        session.begin();
        session.getFederation().createDatabase("db", new File(folder, "db.dat").getPath());
        MinetraLibraryIf root = session.getFederation().getDatabase("db").getRoot();
        MinetraLibraryIf books = root.createLibrary();
        books.setName("books");
        root.appendChild(books);
        LSInput input = books.createLSInput();
        input.setStringData("<book><title>A</title><price>12</price></book>");
        books.appendChild(books.createLSParser().parse(input));
        // The one stored book has price 12, which is above 10, so the query yields its title and
        // the program prints A.
        for (MinetraXQueryValueIf value : books.executeXQuery("//book[price > 10]/string(title)")) {
            System.out.println(value.asString());
        }
        session.commit();
        session.disconnect();
        driver.close();
    }
}
