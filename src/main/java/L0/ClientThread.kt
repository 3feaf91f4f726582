package L0

class ClientThread(runnable: Runnable) : Thread(runnable)
