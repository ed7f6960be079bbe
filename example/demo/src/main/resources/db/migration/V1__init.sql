CREATE TABLE person (id INT, name VARCHAR(100));
