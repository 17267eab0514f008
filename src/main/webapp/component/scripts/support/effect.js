/* effect.js: loaded by the file-upload reply (FileServlet); no functions of it are used yet */
